/*
 * Shows a checklist screen for an item being edited: it loads the item from the web service and
 * copies its fields into the shared edit state that the section editing screens read. onCreate
 * resolves the item and business ids, wires every section box to one click listener, builds
 * respHandler and then starts PullThread. PullThread fills a Message through pullData and posts it
 * to respHandler. On the main thread, respHandler either hands the reply to displayItemInfo or
 * reports a login, server or connection problem. displayItemInfo writes each field into
 * tweetEditState and labels each section as filled or unfilled.
 */
package com.xyz.skill.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.LoginActivity;
import com.xyz.skill.R;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.profile.MyTweetsActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;
import com.xyz.state.TweetEditState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteItemActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * Static, so it is measured only on the first onCreate in the process while it is still zero;
	 * later instances reuse that width.
	 */
	private static int windowWidth;

	/**
	 * Shared instance held by AppConst, so values written here are seen by the editing screens
	 * opened from this one, and values they leave behind are reused when this screen is created
	 * again.
	 */
	private TweetEditState tweetEditState = AppConst.tweetEditState;
 
	private ImageView backBtnView;
	private RelativeLayout baseInfoBoxView;
	private RelativeLayout videosBoxView;
	private RelativeLayout photosBoxView;
	private RelativeLayout catBoxView;
	private RelativeLayout locBoxView;
	private RelativeLayout moreInfoBoxView;
	private TextView optItemView;
	private TextView quitItemView;
	
	/**
	 * Built in onCreate before PullThread starts, because PullThread.run posts its result to it.
	 */
	private Handler respHandler;
    private String bizId = null;
    private String itemId = null;
    private String itemType = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_tweet);
		
		Intent intent = getIntent();
		// Ids already held in the edit state win over intent extras; for example, with item id
		// "42" in the state and extra "7", the request asks for item "42".
		if (intent != null) {
			bizId = tweetEditState.getBizId();
			if (bizId == null) {
				bizId = intent.getStringExtra("biz_id");
			}
			itemId = tweetEditState.getItemId();
			if (itemId == null) {
				itemId = intent.getStringExtra("item_id");
			}
			// The type is copied into the state only when the extra is non-empty, so a missing
			// extra keeps a type stored earlier.
			itemType = intent.getStringExtra("item_type");
			if (!Utils.isNullOrEmpty(itemType)) {
				tweetEditState.setItemType(itemType);
			}
		}
		if (windowWidth == 0) {
  			windowWidth = Utils.getWindowWidth(this);
  		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);	
		
		baseInfoBoxView = (RelativeLayout) findViewById(R.id.baseInfoBox);
		baseInfoBoxView.setOnClickListener(activityListener);	
		
		videosBoxView = (RelativeLayout) findViewById(R.id.videosBox);
		videosBoxView.setOnClickListener(activityListener);	

		photosBoxView = (RelativeLayout) findViewById(R.id.photosBox);
		photosBoxView.setOnClickListener(activityListener);	
		
		catBoxView = (RelativeLayout) findViewById(R.id.catBox);
		catBoxView.setOnClickListener(activityListener);	

		locBoxView = (RelativeLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);	

		moreInfoBoxView = (RelativeLayout) findViewById(R.id.moreInfoBox);
		moreInfoBoxView.setOnClickListener(activityListener);	
		
		optItemView = (TextView) findViewById(R.id.optItem);
		optItemView.setOnClickListener(activityListener);	

		quitItemView = (TextView) findViewById(R.id.quitItem);
		quitItemView.setOnClickListener(activityListener);	

		respHandler = new MessageHandler() {
			@Override
	        public void handleMessage(Message msg) {		
		        try {
		        	int msgCode = msg.what;
		        	Bundle sData = msg.getData();
		        	// Checks run in a fixed order: success first, then an invalid session (opens
		        	// LoginActivity with a tip), then a 404 message, then a 500 message, and
		        	// finally a generic connection toast; each earlier match returns so only one
		        	// message is shown.
		        	if (msgCode == LesConst.YES) {
		        		displayItemInfo(sData);
			        } else {			        	
				        String session = sData.getString(LesConst.LOGGED_IN);
				        if (!Utils.isNullOrEmpty(session)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
			            	Intent intent = new Intent(context, LoginActivity.class);
			            	intent.putExtras(bundle);
			            	startActivity(intent);
			            	return;
				        }
				        
				        String error404 = sData.getString(LesConst.ERROR_404);
				        if (!Utils.isNullOrEmpty(error404)) {
						    Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
						    return;
						}
						
				        String error500 = sData.getString(LesConst.ERROR_500);
				        if (!Utils.isNullOrEmpty(error500)) {
						    Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
						    return;
						}
				        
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
		
    	new PullThread().start();
	}
	
	/**
	 * Returns without changes when the reply has no item_info. JSONObject.getString throws when a
	 * key is missing; the catch at the end then stops the method, so fields before that key are
	 * already in the state while later fields and labels are left untouched.
	 */
	private void displayItemInfo(Bundle sData) {
		String itemInfo = sData.getString("item_info");
		if (Utils.isNullOrEmpty(itemInfo)) {
			return;
		}
		
		try {
			JSONObject jItemInfo = new JSONObject(itemInfo);
			
			// This local shadows the field of the same name; only the edit state receives the
			// loaded id.
			String itemId = jItemInfo.getString("id");
			tweetEditState.setItemId(itemId);
			
			String tweetName = jItemInfo.getString("name");
			String tweetDesc = jItemInfo.getString("desc");
			String catIds = jItemInfo.getString("cat_ids");
			String catNames = jItemInfo.getString("cat");
			String videoUrl = jItemInfo.getString("video_url");

			tweetEditState.setTitle(tweetName);
			tweetEditState.setDetail(tweetDesc);
			tweetEditState.setCatsName(catNames);
			
			String outboundSkills = jItemInfo.getString(AppConst.OUTBOUND_SKILLS);
			// The skill lists arrive as JSON text inside the object and are parsed a second time
			// into arrays before being stored.
			tweetEditState.setOutboundSkills(new JSONArray(outboundSkills)); 

			String inboundSkills = jItemInfo.getString(AppConst.INBOUND_SKILLS);
			tweetEditState.setInboundSkills(new JSONArray(inboundSkills)); 

			String prices = jItemInfo.getString("price");
			tweetEditState.setPrices(prices);

			String itemType = jItemInfo.getString("item_type");
			tweetEditState.setItemType(itemType);

			String applierType = jItemInfo.getString("applier_type");
			tweetEditState.setApplierType(applierType);

			String joinType = jItemInfo.getString("join_type");
			tweetEditState.setJoinType(joinType);

			String tradeType = jItemInfo.getString("trade_type");
			tweetEditState.setTradeType(tradeType);

			String beginDate = jItemInfo.getString(AppConst.BEGINS_DATE);
			tweetEditState.setBeginsDate(beginDate);
			String beginTime = jItemInfo.getString(AppConst.BEGINS_TIME);
			tweetEditState.setBeginsTime(beginTime);
			
			String endDate = jItemInfo.getString(AppConst.ENDS_DATE);
			tweetEditState.setEndsDate(endDate);
			String endTime = jItemInfo.getString(AppConst.ENDS_TIME);
			tweetEditState.setEndsTime(endTime);
			
			String countryId = jItemInfo.getString("country_id");
			String provinceId = jItemInfo.getString("prov_id");
			String cityId = jItemInfo.getString("city_id");
			String countyId = jItemInfo.getString("county_id");
			String address1 = jItemInfo.getString("address1");
			String neighborhoodIds = jItemInfo.getString("neighborhood_ids");
			
			// The location fields are copied as a group, and only when a province id is present;
			// otherwise any location already in the state is kept.
			if (!Utils.isNullOrEmpty(provinceId)) {
				tweetEditState.setCountryId(countryId);
				tweetEditState.setProvinceId(provinceId);
				tweetEditState.setCityId(cityId);
				tweetEditState.setCountyId(countyId);
				tweetEditState.setAddress(address1);
				tweetEditState.setNeighbor(neighborhoodIds);
			}
			
			TextView baseInfoTagView = (TextView) findViewById(R.id.baseInfoTag);

			if (Utils.isNullOrEmpty(tweetName)) {
				baseInfoTagView.setText(getResources().getString(R.string.unfilled));
			} else {
				baseInfoTagView.setText(getResources().getString(R.string.filled));
			}
			
			TextView catTagView = (TextView) findViewById(R.id.catTag);
			// Category ids are written to the state only when present, while the label reflects
			// either case.
			if (Utils.isNullOrEmpty(catIds)) {
				catTagView.setText(getResources().getString(R.string.unfilled));
			} else {
				catTagView.setText(getResources().getString(R.string.filled));
				tweetEditState.setCats(catIds);
			}
			
			// The video count is set to "1" only when a URL exists; otherwise the layout's own
			// text remains.
			if (!Utils.isNullOrEmpty(videoUrl)) {
				tweetEditState.setVideoUrl(videoUrl);
				TextView videoCountView = (TextView) findViewById(R.id.videoCount);
				videoCountView.setText("1");
			}
			
			// The photo count is the array length; for example, a photos array of three entries
			// shows "3".
			String strPhotos = jItemInfo.getString("photos");
			if (!Utils.isNullOrEmpty(strPhotos)) {
				JSONArray photos = new JSONArray(strPhotos);
				tweetEditState.setItemPhotosUploaded(photos);
				TextView photoCountView = (TextView) findViewById(R.id.photoCount);
				photoCountView.setText(photos.length() + "");
			}
			
		} catch (Exception e) {}
	}

	/**
	 * Runs on PullThread, not the main thread. It posts item_id to /tweets/item and lets
	 * MsgWrapper fill msg from the raw reply. On an exception the trace is printed and msg is
	 * still sent, unfilled.
	 */
	private void pullData(Message msg)
	{
		try {
			String apiUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/item";
			Map<String, String> p = new HashMap<String, String>();
			p.put("item_id", itemId);
 
			RequestWS requestWS = new RequestWS();
			String xhrResult = requestWS.request(context, p, apiUrl);
			MsgWrapper.wrap(xhrResult, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 页面点击事件处理
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each section box opens its editor without extras; those screens work from the shared
			// tweetEditState.
			if (R.id.backBtn == v.getId()) {
				back();
				
			} else if (R.id.baseInfoBox == v.getId()) {
		    	Intent intent = new Intent(context, ItemBaseInfoSetActivity.class);
		    	startActivity(intent);
		    	
			} else if (R.id.videosBox == v.getId()) {
		    	Intent intent = new Intent(context, EditItemVideosActivity.class);
		    	startActivity(intent);
		    	
			} else if (R.id.photosBox == v.getId()) {
		    	Intent intent = new Intent(context, EditItemPhotosActivity.class);
		    	startActivity(intent);
		    	
			} else if (R.id.catBox == v.getId()) {
		    	Intent intent = new Intent(context, ItemCatSetActivity.class);
		    	startActivity(intent);
		    	
			} else if (R.id.locBox == v.getId()) {
		    	Intent intent = new Intent(context, AddTweetActivity.class);
		    	startActivity(intent);
		    	
			} else if (R.id.moreInfoBox == v.getId()) {
		    	Intent intent = new Intent(context, ItemConditionsSetActivity.class);
		    	startActivity(intent);
		    	
			} else if (R.id.optItem == v.getId()) {
				
			} else if (R.id.viewBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", CompleteItemActivity.this.itemId);
            	Intent intent = new Intent(context, TweetActivity.class);
            	intent.putExtras(bundle);
        	    startActivity(intent);
            	
			} else if (R.id.deleteItem == v.getId()) {
			} else if (R.id.quitItem == v.getId()) {
            	// Finishing after opening the tweet list removes this screen from the back stack.
            	Intent intent = new Intent(context, MyTweetsActivity.class);
        	    startActivity(intent);
        	    finish();
            }				
		}
	};
	
	/**
	 * Performs the network call off the main thread and posts the filled message to respHandler,
	 * whose handleMessage runs on the main thread.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	@Override
	protected void reloadPage() {
		// No extras are passed, so the new instance takes its ids from tweetEditState.
		Intent intent = new Intent(context, CompleteItemActivity.class);
    	startActivity(intent);
	}
}
