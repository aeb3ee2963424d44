/*
 * Home feed screen for tweets: it fetches a page of tweets from the web service on a background
 * thread, shows them in the list with a footer that loads further pages when the user scrolls to
 * the end, and lets the user switch filter tabs, follow posters, and like or favourite items. Each
 * network call runs on a plain Thread that fills a Message through MsgWrapper and posts it to one
 * of the Handler fields, whose handleMessage does the screen update; success is signalled by
 * msg.what equal to LesConst.YES. The fields itemCount, hasMore, loading, visibleLastIndex and
 * tabType are shared between the scroll callbacks, the tab clicks and these handlers, and the
 * adapter's JSON array is the list that the paging and the follow, like and favourite updates
 * edit. Tab results are also cached in the tabs_results preferences under the tab value plus the
 * current minute. A privacy dialog is shown at start when consent is not yet recorded.
 */
package com.xyz.skill.tweet;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.skill.CategoryNavActivity;
import com.xyz.skill.R;
import com.xyz.skill.TabMainActivity;
import com.xyz.skill.TxCenterActivity;
import com.xyz.skill.base.ListActivityBase;
import com.xyz.skill.user.UserHomeActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own scroll listener so that onScroll records the visible window and
 * onScrollStateChanged can decide when to fetch the next page.
 */
public class TweetHomeActivity extends ListActivityBase implements
/** 实现 AbsListView.OnScrollListener接口 */
AbsListView.OnScrollListener {

	/**
	 * Request code passed with the storage permission request; the permission result callback
	 * receives the same value.
	 */
	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 7;

	/**
	 * Alias of the activity used inside anonymous listeners and threads, where this would refer to
	 * the inner object.
	 */
	private final Context context = this;

	private RelativeLayout browseByBoxView;
	private ImageView iTxCenterView;
	private ImageView iPostView;
	private EditText searchInpView;
	private RelativeLayout searchBoxView;
	private LinearLayout browseBySubjectsBoxView;
	private TextView newTabView;
	private TextView recommendTabView;

	/**
	 * Total number of results the server reports for the current query; paging stops once the
	 * loaded offset reaches it, and it is restored from the cache when a tab is reopened within
	 * the same minute.
	 */
	private int itemCount = 0;
	/** 状态 */
	private boolean hasMore = true;
	/**
	 * True while a next-page request is in flight; set in onScrollStateChanged and cleared by
	 * moreResultsHandler or by loadMore when nothing is fetched, so one idle scroll at the end
	 * starts at most one request.
	 */
	private boolean loading = false;
	/** Footer页面布局 */
	private View loadMoreView;

	/** ListView中可以看见的项 */
	private int visibleItemCount;
	/** ListView中可以看见的最后一条索引 */
	private int visibleLastIndex = 0;

	private LinearLayout loadFailedBoxView;
	private ImageView refreshBtnView;
	private LinearLayout bchainAdResultsBoxView;
	private LinearLayout dataLoadingBoxView;
	private ImageView bannerAdView;
	private RelativeLayout mainPageView;
	private FrameLayout guide0BoxView;
	private TextView topItemsTitleView;
	private LinearLayout postNewBoxView;
	private TextView nearbyTabView;
	private LinearLayout tabsInnerBoxView;
	private ViewFlipper tabResultsBox4TopView;
	private TextView loadFailedTextView;
	private LinearLayout memberNoticeBoxView;

	float startX, endX;

	protected CommonDialog privacyConfirmDialogView;
	public Dialog progressDialog;
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler catsRespHandler;
	private Handler tabRespHandler;
	private Handler followHandler;
	private Handler likeItemHandler;
	private Handler favItemHandler;

	/**
	 * Filter sent as filter_type with every feed request and used as the cache key prefix; it
	 * starts as recommend and becomes the tag of whichever tab was last clicked.
	 */
	private String tabType = "recommend";

	private TweetListAdapter adapter;

	/**
	 * Rows may carry either a ColsProductItemListHolder or the item JSONObject itself as their
	 * tag, so the item is taken from whichever is present before opening it.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View rowView, int position,
				long id) {
			JSONObject item = null;
			if (rowView.getTag() instanceof ColsProductItemListHolder) {
				item = ((ColsProductItemListHolder) rowView.getTag()).item;
			} else {
				item = (JSONObject) rowView.getTag();
			}
			goToProduct(item);
		}
	};

	@SuppressWarnings("deprecation")
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.browseByBox == v.getId()) {
				Intent intent = new Intent(context, CategoryNavActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == v.getId() || R.id.searchInp == v.getId()
					|| R.id.searchBox == v.getId()) {
				Intent intent = new Intent(context, SearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.iTxCenter == v.getId()) {
				Intent intent = new Intent(context, TxCenterActivity.class);
				startActivity(intent);
			} else if (R.id.iPost == v.getId() || R.id.postNewBox == v.getId()) {
				// Posting needs a signed-in user; otherwise the login popup is shown and nothing
				// else happens.
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				// 帖子的编辑状态
				AppConst.tweetEditState.clear();
				Intent intent = new Intent(context, AddTweetActivity.class);
				startActivity(intent);
			} else if (R.id.likeItem == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				// The tapped icon is hidden at once and its sibling in the same parent shown, so
				// the row flips between liked and not liked before the server answers.
				String itemId = v.getTag().toString();
				likePro(itemId);
				v.setVisibility(View.GONE);
				LinearLayout socialBox = (LinearLayout) v.getParent();
				ImageView likedItem = (ImageView) socialBox
						.findViewById(R.id.likedItem);
				likedItem.setVisibility(View.VISIBLE);
			} else if (R.id.likedItem == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				String itemId = v.getTag().toString();
				likePro(itemId);
				v.setVisibility(View.GONE);
				LinearLayout socialBox = (LinearLayout) v.getParent();
				ImageView likeItem = (ImageView) socialBox.findViewById(R.id.likeItem);
				likeItem.setVisibility(View.VISIBLE);
			} else if (R.id.socialSection == v.getId() || R.id.listItem == v.getId()) {
				// The tag holds the item id, which TweetActivity receives as item_id.
				String itemId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("item_id", itemId);
				Intent intent = new Intent(context, TweetActivity.class);
				intent.putExtras(bundle);
				TweetHomeActivity.this.startActivity(intent);
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId() || R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				// Each of these poster views carries the poster's user id in its tag, passed to
				// UserHomeActivity as user_id.
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				TweetHomeActivity.this.startActivity(intent);
			} else if (R.id.followBtn == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				String userId = v.getTag().toString();
				followUser(userId);
			} else if (R.id.likeIcon == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				String itemId = v.getTag().toString();
				// The tag joins the state with the id, so removing on and off leaves the id: a tag
				// of on123 becomes 123. replace removes every occurrence of each substring, not
				// only a prefix.
				itemId = itemId.replace("on", "");
				itemId = itemId.replace("off", "");
				likeItem(itemId);
			} else if (R.id.favIcon == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				String itemId = v.getTag().toString();
				itemId = itemId.replace("on", "");
				itemId = itemId.replace("off", "");
				favItem(itemId);
			} else if (R.id.rowTweet == v.getId()) {
				try {
					// The holder's item must hold an id; any failure reading it just leaves the
					// tap with no effect.
					String itemId = ((RowTweetListHolder) v.getTag()).item
							.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
				}
			} else if (R.id.newTab == v.getId() || R.id.recommendTab == v.getId()
					|| R.id.nearbyTab == v.getId() || R.id.homeBrowseTab == v.getId()) {
				// The tab's tag is the filter value; the clicked tab is coloured and bolded and
				// every other child of the same parent is reset, so every child there must be a
				// TextView with a String tag, as the category tabs added by catsRespHandler are.
				tabType = Utils.toStringValue(v.getTag());
				TextView tabView = (TextView) v;
				tabView.setTextColor(getResources().getColor(R.color.app_color));
				tabView.getPaint().setFakeBoldText(true);
				LinearLayout parent = (LinearLayout) v.getParent();
				int childCount = parent.getChildCount();
				for (int ii = 0; ii < childCount; ii++) {
					TextView textView = (TextView) parent.getChildAt(ii);
					if (!((String) textView.getTag()).equals(tabType)) {
						textView.setTextColor(getResources()
								.getColor(R.color.light_black));
						textView.getPaint().setFakeBoldText(false);
					}
				}
				// The cache key is the tab value followed by the current time to the minute, so a
				// cached list is reused only within the same clock minute; otherwise
				// loadTabResults fetches afresh.
				String nowMin = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
				SharedPreferences pref = getSharedPreferences("tabs_results",
						Context.MODE_PRIVATE);
				String resultList = pref.getString(tabType + nowMin, "");
				if (Utils.isNullOrEmpty(resultList)) {
					loadTabResults();
				} else {
					// Restoring the count and resetting hasMore and loading lets paging resume on
					// the cached list; passing false keeps fillListResults from writing the same
					// entry back.
					itemCount = pref.getInt(tabType + nowMin + "_count", 0);
					hasMore = true;
					loading = false;
					fillListResults(resultList, false);
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh reopens TabMainActivity on tab0, as reloadPage does, rather than
				// refetching here.
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab0");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				TweetHomeActivity.this.startActivity(intent);
			}
		}
	};

	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.actCancel == v.getId()) {
				confirmDialogView.dismiss();
			} else if (R.id.actConfirm == v.getId()) {
				confirmDialogView.dismiss();
				// Confirming asks for both storage permissions under request code
				// MY_PERMISSIONS_REQUEST_STORAGE. The result arrives in the permission
				// callback with that code.
				ActivityCompat
						.requestPermissions(
								TweetHomeActivity.this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" , "android.permission.READ_EXTERNAL_STORAGE" },
								MY_PERMISSIONS_REQUEST_STORAGE);
			}
		}
	};

	/**
	 * Shows the privacy consent dialog, which back cannot dismiss since setCancelable(false).
	 * Declining dismisses it and finishes the activity; accepting marks consent in
	 * AppConst.userState and, only when both storage permissions are already granted, also writes
	 * LesConst.YES to privacy.skill.ini, the file onCreate checks.
	 */
	protected void popupPrivacyConfirmWindow() {
		View view = LayoutInflater.from(context).inflate(R.layout.privacy_confirm_dialog, null);
		TextView tipTextEntryView = (TextView) view.findViewById(R.id.tipTextEntry);
		tipTextEntryView.setMovementMethod(LinkMovementMethod.getInstance());
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (privacyConfirmDialogView != null) {
					privacyConfirmDialogView.dismiss();
					finish();
				}
			}
		});
		TextView confirmBtn = (TextView) view.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (privacyConfirmDialogView != null) {
					AppConst.userState.setPrivacyConfirmed(true);
					privacyConfirmDialogView.dismiss();
					int result = ContextCompat.checkSelfPermission(context,  
				            Manifest.permission.WRITE_EXTERNAL_STORAGE);
					int result1 = ContextCompat.checkSelfPermission(context,  
				            Manifest.permission.READ_EXTERNAL_STORAGE);
					if (result == PackageManager.PERMISSION_GRANTED
							&& result1 == PackageManager.PERMISSION_GRANTED) {
						Utils.saveFile("privacy.skill.ini", LesConst.YES + "");
					}
				}
			}
		});
		// The dialog is created only once and reused on later calls.
		if (privacyConfirmDialogView == null) {
			privacyConfirmDialogView = new CommonDialog(context, view);
		}
		privacyConfirmDialogView.setCancelable(false);
		privacyConfirmDialogView.show();
	}

	/**
	 * Shows a confirm dialog with optional tips text; both buttons go to confirmListener, which
	 * dismisses it and, on confirm, requests both storage permissions.
	 */
	public void popupPrivacyConfirmWindow(String tips) {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc,
				null);
		TextView tipTxtView = (TextView) view.findViewById(R.id.tipText);
		// Null or empty tips keep the layout's default text.
		if (!Utils.isNullOrEmpty(tips)) {
			tipTxtView.setText(tips);
		}
		TextView actCancelBtn = (TextView) view.findViewById(R.id.actCancel);
		actCancelBtn.setOnClickListener(confirmListener);
		TextView actBtn = (TextView) view.findViewById(R.id.actConfirm);
		actBtn.setOnClickListener(confirmListener);

		// confirmDialogView is built from the inflated view only when it does not yet exist.
		if (confirmDialogView == null) {
			confirmDialogView = new CommonDialog(context, view);
		}
		confirmDialogView.show();
	}

	/**
	 * Binds views and listeners, adds the load-more footer, shows the privacy dialog if consent is
	 * not recorded, creates the handlers and starts the first feed request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_home);
		// Clears the exit flag that the back key sets in onKeyDown.
		AppConst.userState.setExit(false);

		// The window width is measured once and kept in the static LesConst.windowWidth.
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener);
		guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);
		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);

		browseByBoxView = (RelativeLayout) findViewById(R.id.browseByBox);
		browseByBoxView.setOnClickListener(activityListener);
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		iTxCenterView = (ImageView) findViewById(R.id.iTxCenter);
		iTxCenterView.setOnClickListener(activityListener);
		iPostView = (ImageView) findViewById(R.id.iPost);
		iPostView.setOnClickListener(activityListener);
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		browseBySubjectsBoxView = (LinearLayout) findViewById(R.id.browseBySubjectsBox);
		browseBySubjectsBoxView.setOnClickListener(activityListener);
		newTabView = (TextView) findViewById(R.id.newTab);
		newTabView.setOnClickListener(activityListener);
		recommendTabView = (TextView) findViewById(R.id.recommendTab);
		recommendTabView.setTextColor(getResources().getColor(R.color.app_color));
		recommendTabView.setOnClickListener(activityListener);
		recommendTabView.getPaint().setFakeBoldText(true);
		nearbyTabView = (TextView) findViewById(R.id.nearbyTab);
		nearbyTabView.setOnClickListener(activityListener);
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);

		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The footer stays as the last list position, at index adapter.getCount(), which is what
		// onScrollStateChanged compares against.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.tabResultsBox4Top);

		// Consent counts as given when the file has content or the user state already records it;
		// only when neither holds is the dialog shown.
		if (Utils.isNullOrEmpty(Utils.readTxtFile("privacy.skill.ini"))) {
			if (!AppConst.userState.getPrivacyConfirmed())
				popupPrivacyConfirmWindow();
		}

		// Handles the first page: hides the loading box, closes any progress dialog, fills the
		// list on success, and on failure shows the no-connection message; both paths reach
		// delayShowPage so the guide layer is hidden after 1.5 seconds.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					if (progressDialog != null)
						progressDialog.cancel();
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						refreshBtnView.setImageResource(R.drawable.refresh1);
						readInitialResults(bundle);
					} else {
						delayShowPage();
						refreshBtnView.setImageResource(R.drawable.no_wifi);
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Handles a tab switch fetched by PullTabThread; unlike respHandler it only replaces the
		// list or shows a toast.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null)
						progressDialog.cancel();
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						readTabResults(bundle);
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Appends the next page to the adapter's array and moves the selection to one row below
		// the old first visible row: with visibleLastIndex 20 and visibleItemCount 6 the old first
		// row was 15 and setSelection gets 16. Clearing loading first lets the next scroll request
		// another page.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							listViewView
									.setSelection(visibleLastIndex - visibleItemCount
											+ 2);
						}
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Turns each category object into an extra tab in tabsInnerBox, tagged with its id as a
		// string so the tab click branch can use it as tabType; entries missing name or id are
		// skipped.
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						String lstStr = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(lstStr))
							return;
						JSONArray lst = new JSONArray(lstStr);
						if (lst.length() > 0) {
							for (int ii = 0; ii < lst.length(); ii++) {
								try {
									JSONObject obj = (JSONObject) lst.get(ii);
									String name = Utils.toStringValue(obj
											.getString("name"), null);
									String tabValue = Utils.toStringValue(
											obj.getLong("id"), null);
									if (name == null || tabValue == null)
										continue;
									TextView tabBtn = (TextView) LayoutInflater.from(
												context).inflate(R.layout.home_tab_item,
												null);
									tabBtn.setText(name);
									tabBtn.setTag(tabValue);
									tabBtn.setOnClickListener(activityListener);
									tabsInnerBoxView.addView(tabBtn);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		( new PullThread() ).start();

		// These handlers serve requests started from row clicks through followUser, likeItem and
		// favItem.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						updateFollowData(bundle);
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						updateLikeData(bundle);
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						updateFavData(bundle);
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * Fetches the first page from offset 0 for the current tabType and passes it to respHandler,
	 * which onCreate assigns before starting this thread.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds the search request: s is the start offset, l the page size LesConst.TOP_20,
	 * filter_type the tab (left out when empty), mode the app id. tabType is read here on the
	 * worker thread. If the request throws, msg stays as created and the caller still sends it.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_20);
			if (!Utils.isNullOrEmpty(tabType))
				params.put("filter_type", "" + tabType);
			params.put("mode", "" + AppConst.APP_ID);
			String strResult = ( new RequestWS() ).request( context, params, LesConst.WEB_SERVICE_ROOT + "/tweets/search" );
			MsgWrapper.wrap(strResult, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for the category list, asking for up to AppConst.TOP_100 entries;
	 * PullCatsThread sends its result to catsRespHandler.
	 */
	private void pullCatsData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mode", "" + AppConst.APP_ID);
			params.put("l", "" + AppConst.TOP_100);
			String strResult = ( new RequestWS() ).request( context, params, LesConst.WEB_SERVICE_ROOT + "/navcategories" );
			MsgWrapper.wrap(strResult, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same request as PullThread but routed to tabRespHandler, so a tab switch replaces the list
	 * without the first-load page handling.
	 */
	class PullTabThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Resets paging before the fetch so the new tab can page again; the progress dialog shown here
	 * is cancelled by tabRespHandler.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;
		( new PullTabThread() ).start();
		progressDialog = ( createLoadingDialog(context, getResources().getString(
				R.string.data_loading)) );
		progressDialog.show();
	}

	class PullCatsThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Waits 1500 ms on a new Handler before showPage, so the guide layer stays up briefly after
	 * the first response.
	 */
	private void delayShowPage() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					showPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1500);
	}

	private void showPage() {
		mainPageView.setVisibility(View.VISIBLE);
		guide0BoxView.setVisibility(View.GONE);
	}

	/**
	 * Reloading opens TabMainActivity with tab set to tab0.
	 */
	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab0");
		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void readInitialResults(Bundle bundle) {
		mainPageView.setVisibility(View.VISIBLE);
		// itemCount is parsed from the response's RESULT_COUNT string through Utils.toIntValue.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(resultList, true);
		delayShowPage();
	}

	private void readTabResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(resultList, true);
	}

	/**
	 * Empties the current adapter and redraws, then builds a fresh adapter from resultList or
	 * shows the no-data box when it is null. With addToHash true the list and itemCount are stored
	 * under the tab plus current minute, and commit writes them synchronously.
	 */
	private void fillListResults(String resultList, boolean addToHash) {
		if (adapter != null) {
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		if (resultList != null) {
			listResults(resultList);
		} else {
			showNoResults();
		}
		if (addToHash) {
			String nowMin = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences pref = getSharedPreferences("tabs_results",
					Context.MODE_PRIVATE);
			pref.edit().putString(tabType + nowMin, resultList).putInt(tabType + nowMin + "_count", itemCount).commit();
		}
	}

	/**
	 * Does the same as readTabResults.
	 */
	private void displayTabResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(resultList, true);
	}

	/**
	 * 没有数据显示
	 */
	private void showNoResults() {
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏没有数据窗口
	 */
	private void hideNoResults() {
		refreshBtnView.setImageResource(R.drawable.refresh1);
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.GONE);
	}

	/**
	 * setListAdapter replaces the list's adapter with the new one, and the list is scrolled back
	 * to the top.
	 */
	private void listResults(String resultList) {
		initAdapter(resultList);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	/**
	 * A string that does not parse leaves lst empty, which shows the no-data box; the adapter is
	 * still built so later appends and updates have an array to work on.
	 */
	private void initAdapter(String resultList) {
		JSONArray lst = new JSONArray();
		if (resultList != null) {
			try {
				lst = new JSONArray(resultList);
			} catch (Exception e) {
			}
		}
		if (lst.length() == 0)
			showNoResults();
		else
			hideNoResults();
		adapter = new TweetListAdapter(
				context, R.layout.list_item_tweet_box, lst, activityListener);
	}

	/**
	 * Appends into the array the adapter already holds, so the caller's notifyDataSetChanged shows
	 * the rows. A page shorter than TOP_20 means the server has no more, so hasMore turns false
	 * and loadMore stops fetching. A parse error appends nothing and leaves hasMore unchanged.
	 */
	private void listMoreItems(String resultList) {
		try {
			JSONArray lst = new JSONArray(resultList);
			JSONArray retArr = adapter.getItemArr();
			for (int ii = 0; ii < lst.length(); ii++) {
				JSONObject obj = lst.getJSONObject(ii);
				retArr.put(obj);
			}
			if (lst.length() < LesConst.TOP_20)
				hasMore = false;
		} catch (Exception e) {
		}
	}

	/**
	 * 滚动时调用的方法
	 * 
	 * @param firstVisibleItem
	 *            :当前能看见的第一个列表项ID（从0开始）
	 * @param visibleItemCount
	 *            ：当前能看见的列表项个数（小半个也算）
	 * @param totalItemCount
	 *            ：列表项共数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stored for moreResultsHandler, which uses it with visibleLastIndex to restore the scroll
		// position.
		this.visibleItemCount = visibleItemCount;
		// With firstVisibleItem 15 and 6 rows visible, the last visible index is 20. Partly
		// visible rows count too.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * 滚动状态变化时回调；滚动停止且已到底部时加载更多
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 20 loaded rows the last data index is 19 and the footer sits at 20, so a fetch
		// starts only when the footer row is visible while the list is idle, the server total
		// exceeds one page and no request is running; the footer position also serves as the next
		// start offset.
		int itemsLastIndex = this.adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && LesConst.TOP_20 < itemCount && !loading) {
			loading = true;
			loadMore(lastIndex);
		}
	}

	/**
	 * Fetches from offset start only while it is below the server total and the last page was
	 * full; otherwise it clears loading so a later scroll can try again. With itemCount 45 and 40
	 * rows loaded, start 40 is below 45, so one more request runs.
	 */
	public void loadMore(final int start) {
		if ( start < itemCount && hasMore ) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Posts user_id to the follow endpoint on a new thread; followHandler then marks the rows by
	 * that poster through updateFollowData.
	 */
	public void followUser(final String userId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", "" + userId);
					String strResult = ( new RequestWS() ).request(context, params, LesConst.WEB_SERVICE_ROOT
							+ "/users/item/follow");
					Message msg = new Message();
					MsgWrapper.wrap(strResult, msg);
					followHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void likeItem(final String itemId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", "" + itemId);
					String strResult = ( new RequestWS() ).request(context, params, LesConst.WEB_SERVICE_ROOT + "/tweets/like");
					Message msg = new Message();
					MsgWrapper.wrap(strResult, msg);
					likeItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for favourites, via favItemHandler and updateFavData.
	 */
	public void favItem(final String itemId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", "" + itemId);
					String strResult = ( new RequestWS() ).request(context, params, LesConst.WEB_SERVICE_ROOT
							+ "/tweets/addfavorite");
					Message msg = new Message();
					MsgWrapper.wrap(strResult, msg);
					favItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key on press down sets the exit flag in user state and finishes this activity;
		// key up and other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				AppConst.userState.setExit(true); // exit the activity
				finish(); // finalize current activity
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets followed on every item whose adder_id equals the returned user_id, since one poster can
	 * have several rows, then gives the adapter a rebuilt array of the same objects and refreshes.
	 * An item without adder_id makes getString throw, and the catch skips the remaining items and
	 * the refresh.
	 */
	private void updateFollowData(Bundle bundle) {
		try {
			String userId = bundle.getString("user_id");
			String followed = bundle.getString("followed");
			JSONArray retArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int ii = 0; ii < itemArr.length(); ii++) {
				JSONObject obj = itemArr.getJSONObject(ii);
				if (obj.getString("adder_id").equals(userId)) {
					obj.put("followed", "" + followed);
				}
				retArr.put(obj);
			}
			adapter.setItemArr(retArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches rows by id and writes the returned favourite count, as a string, and the faved state
	 * into them before refreshing the adapter.
	 */
	private void updateFavData(Bundle bundle) {
		try {
			int favCount = Utils.toIntValue(bundle.getString("fav_count"));
			String itemId = bundle.getString("item_id");
			String faved = bundle.getString("faved");
			JSONArray retArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int ii = 0; ii < itemArr.length(); ii++) {
				JSONObject obj = itemArr.getJSONObject(ii);
				if (obj.getString("id").equals(itemId)) {
					obj.put("favers_count", "" + favCount);
					obj.put("faved", faved);
				}
				retArr.put(obj);
			}
			adapter.setItemArr(retArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as updateFavData for likes: likers_count and liked are written to the row whose id
	 * matches.
	 */
	private void updateLikeData(Bundle bundle) {
		try {
			int likeCount = Utils.toIntValue(bundle.getString("like_count"));
			String itemId = bundle.getString("item_id");
			String liked = bundle.getString("liked");
			JSONArray retArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int ii = 0; ii < itemArr.length(); ii++) {
				JSONObject obj = itemArr.getJSONObject(ii);
				if (obj.getString("id").equals(itemId)) {
					obj.put("likers_count", "" + likeCount);
					obj.put("liked", "" + liked);
				}
				retArr.put(obj);
			}
			adapter.setItemArr(retArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
