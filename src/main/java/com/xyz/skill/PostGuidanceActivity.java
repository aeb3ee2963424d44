/*
 * Entry screen for posting. It titles itself from the trade type held in the shared
 * AppConst.tweetEditState and routes clicks to tag subscription, a new exchange or sale tweet,
 * contact, or quality settings. Actions that need an account check AppConst.userState and open
 * popupLoginWindow instead when the user is not logged in. The exchange and sale entries reset the
 * shared edit state and set its trade type from the clicked view's tag before opening
 * AddTweetActivity.
 */
package com.xyz.skill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xyz.app.constant.AppConst;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.profile.TransactionQualitySettingsActivity;
import com.xyz.skill.tag.TagListActivity;
import com.xyz.skill.tweet.AddTweetActivity;
import com.xyz.state.TweetEditState;

public class PostGuidanceActivity extends ActivityBase {
	private final Context context = this;
	private TweetEditState tweetEditState;
	private ImageView backBtnView;
	private TextView pageTitleView;
	private LinearLayout postValueStuffView;
	private RelativeLayout postExchangeView;
	private RelativeLayout postSaleView;
	private LinearLayout subscribeNowView;
	private Button askForHelpView;
	private RelativeLayout goSetQualityBoxView;
	private ViewFlipper resultsBox4TopView;

	/**
	 * Keeps a reference to the object in AppConst.tweetEditState, so clear and setTradeType below
	 * change that shared object rather than a copy.
	 */
	public PostGuidanceActivity() {
		super();
		this.tweetEditState = AppConst.tweetEditState;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_guidance);
		
		//界面
		this.backBtnView = ((ImageView) this.findViewById(R.id.backBtn));
		this.backBtnView.setOnClickListener(this.activityListener);
		this.pageTitleView = ((TextView) this.findViewById(R.id.pageTitle));
		// The trade type is matched case-insensitively, first against ITEM_TYPE_EXCHANGE and then
		// against ITEM_TYPE_SALE. Any other value, null included, leaves the layout's default
		// title.
		if (AppConst.ITEM_TYPE_EXCHANGE.equalsIgnoreCase(this.tweetEditState.getTradeType())) {
			this.pageTitleView.setText(this.getString(R.string.wanna_exchange_skill));
		}
		else if (AppConst.ITEM_TYPE_SALE.equalsIgnoreCase(this.tweetEditState.getTradeType())) {
			this.pageTitleView.setText(this.getString(R.string.wanna_sale_skill));
		}
		// Assigns a field inherited from ActivityBase; it is not declared in this class.
		this.bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		this.postValueStuffView = ((LinearLayout) this.findViewById(R.id.postValueStuff));
		this.postValueStuffView.setOnClickListener(this.activityListener);
		this.postExchangeView = ((RelativeLayout) this.findViewById(R.id.postExchange));
		this.postExchangeView.setOnClickListener(this.activityListener);
		this.postSaleView = ((RelativeLayout) this.findViewById(R.id.postSale));
		this.postSaleView.setOnClickListener(this.activityListener);
		this.subscribeNowView = ((LinearLayout) this.findViewById(R.id.subscribeNow));
		this.subscribeNowView.setOnClickListener(this.activityListener);
		this.askForHelpView = ((Button) this.findViewById(R.id.askForHelp));
		this.askForHelpView.setOnClickListener(this.activityListener);
		this.goSetQualityBoxView = ((RelativeLayout) this.findViewById(R.id.goSetQualityBox));
		this.goSetQualityBoxView.setOnClickListener(this.activityListener);
		this.resultsBox4TopView = ((ViewFlipper) this.findViewById(R.id.resultsBox4Top));
	}
	
    @Override
    protected void onResume() {
		super.onResume();

    }	
		
	/**
	 * Dispatches on the clicked view's id. subscribeNow, postExchange, postSale and
	 * goSetQualityBox require login, while askForHelp and back do not.
	 */
	private View.OnClickListener activityListener = (new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			final int vid = view.getId();
			if (R.id.backBtn == vid) {
				PostGuidanceActivity.this.back();
			}
			else if (R.id.subscribeNow == vid) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, TagListActivity.class);
					PostGuidanceActivity.this.startActivity(intent);
				}
				else {
					PostGuidanceActivity.this.popupLoginWindow(null);
				}
			}
			else if (R.id.postExchange == vid || R.id.postSale == vid) {
				if (AppConst.userState.isLoggedIn()) {
					// The clicked view's tag string becomes the new trade type. A view with no tag
					// gives null, and a tag that is not a String throws ClassCastException.
					final String tag = (String) view.getTag();
					// Clearing first drops edits left in the shared state by an earlier post
					// before the new trade type is set.
					PostGuidanceActivity.this.tweetEditState.clear();
					PostGuidanceActivity.this.tweetEditState.setTradeType(tag);
					Intent intent = new Intent(context, AddTweetActivity.class);
					PostGuidanceActivity.this.startActivity(intent);
				}
				else {
					PostGuidanceActivity.this.popupLoginWindow(null);
				}
			}
			else if (R.id.askForHelp == vid) {
				Intent intent = new Intent(context, ContactUsActivity.class);
				PostGuidanceActivity.this.startActivity(intent);
			}
			else if (R.id.goSetQualityBox == vid) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
					PostGuidanceActivity.this.startActivity(intent);
				}
				else {
					PostGuidanceActivity.this.popupLoginWindow(null);
				}
			}
		}
	});
}
