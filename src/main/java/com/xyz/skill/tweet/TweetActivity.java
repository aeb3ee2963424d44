/*
 * Shows one posted item, chosen by the "item_id" extra, with its text, photos or video, tags,
 * counts and comments, and lets the user like it, fav it, comment, report, follow the poster,
 * share and apply for a match. onCreate binds the views, builds one Handler per kind of request
 * and starts PullThread. Each user action starts a worker thread that calls RequestWS on a service
 * path, wraps the reply into a Message with MsgWrapper.wrap and sends it to the matching handler,
 * which compares msg.what with LesConst.YES and updates the views. State such as item,
 * itemCommentCount, commentStart, matchId and the skill arrays is shared between the click
 * listener and these handlers. Applying needs the profile fetched by PullProfileThread and tags
 * picked in the tagging window before apply() posts applyItems and postItems.
 */
package com.xyz.skill.tweet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xyz.adapter.CommunityCommentItemAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.TagColAdapter;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.TagListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.skill.R;
import com.xyz.skill.WebPageActivity;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.profile.MyInteractionItemActivity;
import com.xyz.skill.user.UserHomeActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;
import com.xyz.skill.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetActivity extends ActivityBase{
	/**
	 * Static, so it is shared by every instance in the process: the first onCreate that finds it
	 * still 0 measures the window once, and later instances reuse that width for
	 * initCommonWebView.
	 */
	private static int windowWidth; 
	
	private final Context context = this;
	private ImageView backBtnView;
	private RelativeLayout settingsBoxView;
	private LinearLayout topBarRightView;
	private RelativeLayout searchBtnBoxView;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	private ImageView bannerAd1View;
	private TextView followPosterView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
    private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
    private LinearLayout middleAdResultsBoxView;
    private TextView bottomResultsBoxTitleView;
    private RelativeLayout itemDetailContainerView;
	private ImageView posterPhotoView;
	private TextView itemPosterView;
	private TextView posterTagView;
	private TextView posterPostsView;
	private TextView seeAllPostsView;
	private LinearLayout applyBtnView;
	private LinearLayout applyStatsBoxView;
	private TextView itemApplyCountView;
	private LinearLayout transactionNoticeBoxView;
	private TextView transactionNoticeView;
	private TextView itemTitleView;
	private TextView itemPostTimeView;
	private TextView itemLocHeaderView;
	private TextView itemLocView;
	private TextView itemNeighborView;
	private LinearLayout outboundTagItemsSectionView;
	private LinearLayout outboundTagItemsBoxView;
	private LinearLayout inboundTagItemsSectionView;
	private LinearLayout inboundTagItemsBoxView;
	private WebView itemTextView;
	private FrameLayout itemPhotosBoxView;
	private ViewFlipper itemPhotosFlipperView;
	private TextView photoCounterView;
	private LinearLayout itemCatsBoxView;
	private LinearLayout applierTypeBoxView;
	private TextView applierTypeView;
	private LinearLayout joinTypeBoxView;
	private TextView joinTypeView;
	private LinearLayout itemTypeBoxView;
	private TextView itemTypeView; 
	private LinearLayout tradeTypeBoxView;
	private TextView tradeTypeView;
	private LinearLayout priceBoxView;
	private TextView priceView;
	private LinearLayout inventoryBoxView;
	private TextView inventoryView;
	private LinearLayout beginTimeBoxView;
	private TextView beginDateView;
	private TextView beginTimeView;
	private LinearLayout endTimeBoxView;
	private TextView endDateView;
	private TextView endTimeView;
	private LinearLayout bottomResultsBoxView;
	private TextView itemReadsCountView;
	private RelativeLayout itemStatsView;
	private TextView itemFlagView;
	private RelativeLayout botBarBoxView;
	private LinearLayout likeItemBoxView;
	private ImageView likeIconView;
	private TextView likeTextView;
	private LinearLayout favItemBoxView;
	private ImageView favIconView;
	private TextView favTextView;
	private LinearLayout writeReviewBoxView;
	private ImageView writeReviewIconView;
	private TextView replyTextView;
	private TextView commentListHeaderView;
	private LinearLayout commentListBoxView;
	private TextView moreCommentsView;
	private FrameLayout replyHintBoxView;
	private EditText replyEntryView;
	/**
	 * Built in onCreate with MyGestureDetector; dispatchTouchEvent feeds it touches in a fixed
	 * screen band once hasTopSlide is set, and onTouchEvent feeds it the rest.
	 */
	private GestureDetector gDetector = null;
		
    /**
     * The profile object and the user's own skill arrays are filled by displayUserInfo from the
     * profile reply; they stay null until that reply arrives, and the tagging window then shows
     * its empty-section views.
     */
    JSONObject profileInfo = null;
	JSONArray myOutboundSkills = null;
	JSONArray myInboundSkills = null;
	/**
	 * The item's own skill arrays are parsed in printItemInfo; the picker listeners later replace
	 * them with new arrays whose entries carry a "pick" flag of 0 or 1.
	 */
	JSONArray itemOutboundSkills = null;
	JSONArray itemInboundSkills = null;
	/**
	 * Taken from the "item_id" extra with 0 as the default given to Utils.toLongValue; it is sent
	 * as a string in almost every request this screen makes.
	 */
	private long itemId = 0;
	/**
	 * Set from the tag of the tapped delete button before the confirm dialog opens; delComment
	 * sends it as "rid" and delCommentHandler removes the comment row whose tag equals it.
	 */
	private String commentToDel = null;
	private String posterId = null;
	/**
	 * Offset of the next page of comments: moreComments adds LesConst.TOP_15 before asking for a
	 * page, and delCommentHandler subtracts one when a row is removed.
	 */
	private int commentStart = 0;
	/**
	 * Parsed in respHandler; it stays null until the item loads, so the talkNow branch's
	 * item.getString throws before then and the exception is only printed.
	 */
	JSONObject item = null;
	private String beginsDate = "";
	private String beginsTime = "";
	private String endsDate = "";
	private String endsTime = "";
	private String itemPhotos = null;
	/**
	 * Used by listItemThumbPhotos: photos at indices below BIG_PHOTOS_LIST_SIZE are skipped there
	 * and the rest are laid out THUMB_PHOTOS_COLUMN_SIZE to a row.
	 */
	final int BIG_PHOTOS_LIST_SIZE = 5;
	final int THUMB_PHOTOS_COLUMN_SIZE = 3;
	/**
	 * Set from the item's "faved" and "liked" flags in respHandler before printItemInfo reads them
	 * to choose icons; addItemToFavHandler later rewrites faved from the server's reply, while
	 * liked is set only on load.
	 */
	protected boolean faved = false;
	protected boolean liked = false;
	
	//dialog
	private CommonDialog delConfirmDialogView;
	private CommonDialog flagDialogView;
	private CommonDialog addContactsConfirmDialogView;
	
	/**
	 * Each handler is assigned in onCreate and receives the Message sent by one kind of worker
	 * thread; a thread started before its handler is assigned would throw on sendMessage.
	 */
	private Handler followPosterHandler;
	private Handler respHandler;
	private Handler respProfileHandler;
	private Handler promotionsHandler;
	private Handler relItemsHandler;
	private Handler addItemToFavHandler;
	private Handler likeItemHandler;
	private Handler commentHandler;
	private Handler delCommentHandler;
	private Handler moreCommentsHandler;
	private Handler postReportDataHandler;
	private Handler applyHandler;
	
	int onShelf = 0;
	/**
	 * Starts at 1 and is not reassigned in this class, so respHandler reveals the scroll box and
	 * bottom bar after a successful load.
	 */
	int showInfoBody = 1;
	private int itemLikeCount;
	private int itemFavCount;
	private int itemCommentCount;
	/**
	 * Number of apply requests on this item: read from "match_count" in printItemInfo and replaced
	 * by the apply reply's "match_count" in applyHandler.
	 */
	private int matchCount;
	private String itemDetail;
	private String applierType;
	private String joinType;
	private String itemType;
	private String tradeType;
	private String price;
	private String inventory;

	/**
	 * One listener shared by the top bar, detail views, comment rows, adapter rows and dialogs; it
	 * dispatches on the clicked view's id, and many branches read what was stored in the view's
	 * tag, such as a user id string, a JSONObject, a TagListHolder or a URL.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() { 
	    public void onClick(View v) { 
	        if(R.id.backBtn == v.getId()){
	        	back();
	        } 
	        else if(R.id.seeAllPosts == v.getId()){
	        	// The tag is the poster id that printItemInfo put on seeAllPostsView.
	        	String userId = v.getTag().toString();
				Bundle bundle = new Bundle(); 
		    	bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);	
	        }
	        else if(R.id.followPoster == v.getId()){ 
	        	// Following, replying, faving, liking and flagging all check the login state first
	        	// and show the login window instead of sending a request.
	        	if(AppConst.userState.isLoggedIn()){
	        		followPoster();
	        	}
	        	else{
	        		popupLoginWindow(null);
	        	}
	        }
	        else if(R.id.rowTweet == v.getId()){
				try {
					// The row's tag is cast to a JSONObject and its "id" opens another instance of
					// this activity; a failed cast or missing "id" is caught and its message shown
					// as a toast.
					JSONObject item = (JSONObject)v.getTag();
					String item_id = item.getString("id");
					Bundle bundle = new Bundle(); 
			    	bundle.putString("item_id", item_id);
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(bundle); 
					context.startActivity(intent); 
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();	
				} 
	        }
	        else if(R.id.searchBtnBox == v.getId()){  
	        	Intent intent = new Intent(context, SearchHintActivity.class);
				startActivity(intent);
	        }
	        else if(R.id.settingsBox == v.getId() || R.id.shareBtn == v.getId()){   
	        	// Builds the same message as shareTo, a fixed prefix, the title and the product
	        	// link, for example WEBSITE_ROOT + "digitchanws/ws/h5/_product?pro_id=42" for item
	        	// 42, and leaves it in description and title before shareProduct is called.
	        	String title = itemTitleView.getText().toString(); 
	        	String itemLink = LesConst.WEBSITE_ROOT + "digitchanws/ws/h5/_product?pro_id=" + itemId;
	    		String message = "「换技场产品推荐」" + title + " " + itemLink;
	    		description = message;
	    		TweetActivity.title = title;
	    		shareProduct();
	        } 
	        else if(R.id.replyHintBox == v.getId() || R.id.replyEntry == v.getId()){ 
	        	if(AppConst.userState.isLoggedIn()){
		        	// The soft keyboard is forced open before the reply dialog is shown;
		        	// commentHandler toggles it again after a comment posts.
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); 
			        
			        popupReplyDialog(); 
	        	}
	        	else{
	        		popupLoginWindow(null);
	        	}
	        }
	        else if(R.id.writeReviewBox == v.getId()){ 
	        	// Scrolls down to y = 400 only when comment rows exist, then opens the reply
	        	// dialog for a logged-in user.
	        	if (commentListBoxView.getChildCount() > 0) {
	        		scrollBoxView.scrollTo(0, 400); 
	        	}
	        	if(AppConst.userState.isLoggedIn()){
		        	popupReplyDialog(); 
	        	}
	        	else{
	        		popupLoginWindow(null);
	        	}
	        }
	        else if(R.id.favItemBox == v.getId()){
	        	if(AppConst.userState.isLoggedIn()){
		        	favItem();
	        	}
	        	else{
	        		popupLoginWindow(null);
	        	}
	        }
	        else if(R.id.likeItemBox == v.getId()){
	        	if(AppConst.userState.isLoggedIn()){
		        	likeItem();
	        	}
	        	else{
	        		popupLoginWindow(null);
	        	}
	        }
	        else if(R.id.talkNow == v.getId()){  
	        	try {
	        		// The poster id is read before the login check, so a null item or a missing
	        		// "adder_id" ends the branch in the catch.
	        		String adderId = item.getString("adder_id");
	        		
	        		if(AppConst.userState.isLoggedIn()){
		        		String blacklist = AppConst.userState.getBlackList();
		        		// The poster is looked up in the comma-delimited block lists held by the
		        		// user state; a hit in either list shows a toast and returns before the
		        		// chat screen opens.
		        		if(Utils.containsItems(blacklist, ""+adderId, ",")){
	        				Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();	
	        				return;
		        		}		
		        		String blockers = AppConst.userState.getBlockers();
		        		if(Utils.containsItems(blockers, ""+adderId, ",")){
	        				Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();	
	        				return;
		        		}

    					Bundle bundle = new Bundle(); 
    			    	bundle.putString("user_id", adderId);
    					Intent intent = new Intent(context, MyInteractionItemActivity.class);
    					intent.putExtras(bundle);
    					startActivity(intent);	

	        		}
	        		else{
	        			popupLoginWindow(null);
	        		}
				} catch (Exception e) {
					e.printStackTrace();
				}

	        }  
	        else if(R.id.applyBtn == v.getId()){  
	        	// Users cannot apply to their own post: the poster id string is turned into a long
	        	// and compared with the logged-in user id, for example "15" against user 15 shows
	        	// the tip and returns.
	        	if(AppConst.userState.getUserId() == Utils.toLongValue(posterId)){
	        		Toast.makeText(context, context.getResources().getString(R.string.add_match_no_self_tip), Toast.LENGTH_SHORT).show();	
	        		return;
	        	}
	        	// matchId is set only by applyHandler from a successful apply, so a second tap in
	        	// the same screen shows the posted notice instead of the picker.
	        	if(matchId != null){
		    		popupConfirmWindow(getString(R.string.apply_posted));
	        		return;
	        	}
	        	popTagsPicker();
	        }  
	        else if(R.id.tagItem == v.getId()){  
	        	// Acts only once the tagging window exists, because fillTagsDataSet looks up its
	        	// grid views inside that window.
	        	if(taggingWindow != null){
	        		try {
						TagListHolder holder = (TagListHolder)v.getTag();
						JSONObject itemObj = holder.itemObj;
						String itemName = itemObj.getString("title"); 
		        		JSONArray data = new JSONArray(); 
		        		JSONArray outboundItems = itemOutboundSkills;
		        		if (outboundItems != null && outboundItems.length() > 0) { 
		        			for(int j=0; j<outboundItems.length(); j++){
								JSONObject jsonData = outboundItems.getJSONObject(j);
		        				String jsonItemName = jsonData.getString("name");
		        				if(itemName.equals(jsonItemName)){
			        				if(jsonData.has("pick") && Utils.toIntValue(jsonData.get("pick")) == 1){
			        					itemObj.put("pick", 0);
			        				}
			        				else{
			        					itemObj.put("pick", 1);
			        				}
		        				}
		        				data.put(jsonData);
		        			}
		        		}
		        		itemOutboundSkills = data;
		        		fillTagsDataSet();
	        		} catch (Exception e) {
	        			e.printStackTrace();
					}
	        	}
	        }  
	        else if(R.id.itemFlag == v.getId()){  
	        	if(AppConst.userState.isLoggedIn()){
	        		popupFlagDialog();
	        	}
	        	else{
	        		popupLoginWindow(null);
	        	}
	        }
	        else if(R.id.posterPhoto == v.getId() 
	        	 || R.id.posterName == v.getId()
	        	 || R.id.adderPhoto == v.getId()
	        	 || R.id.adderPhoto0 == v.getId()
	        	 || R.id.posterName0 == v.getId()
	        	 || R.id.adderPhoto1 == v.getId()
	        	 || R.id.posterName1 == v.getId()
	        ){ 
	        	String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
		    	bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);  
	        }

	        else if(R.id.favsIcon == v.getId()
	         || R.id.favsIcon0 == v.getId() 
	         || R.id.favsIcon1 == v.getId() ){  
	        	if(AppConst.userState.isLoggedIn()){
		        	// The icon's tag holds a state marker followed by the product id; both markers
		        	// are stripped to get the id, so "on305" gives "305", the icon switches to
		        	// wish_black and the tag becomes "off305".
		        	String favTag = v.getTag().toString();
		        	String favItemId = favTag.replace("on", "").replace("off", "");
		        	if(favTag.startsWith("on")){
			        	ImageView favIconView = (ImageView)v;
			        	favIconView.setImageResource(R.drawable.wish_black);
			        	favIconView.setTag("off"+favItemId);
		        	}
		        	else{
			        	ImageView favIconView = (ImageView)v; 
			        	favIconView.setImageResource(R.drawable.wish_on);
			        	favIconView.setTag("on"+favItemId);
		        	}
		    		// The tapped product is faved; this screen's item and its fav state stay as they are.
		    		new Thread() {
		    			@Override
		    			public void run() {
		    				Map<String, Object> map = new HashMap();
		    				map.put("item_id", favItemId);
		    				new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/products/addfavorite");
		    			}
		    		}.start();
	        	}
	        	else{
	        		popupLoginWindow(null);
	        	}
	        }
	        else if(R.id.moreComments == v.getId()){ 
	        	moreComments();
	        }
	        else if(R.id.postReply == v.getId()){ 
	        	submitComment();
	        }
			else if(R.id.delComment == v.getId()){  
				// The comment id is kept in a field because the confirm dialog's buttons reach
				// delComment through activityListener with no other way to carry it.
				commentToDel = v.getTag().toString(); 
				popupConfirmDialog();
	        }
	        else if(R.id.delCancel == v.getId()){   
	        	delConfirmDialogView.cancel();
	        }
			else if(R.id.delConfirm == v.getId()){  
				delComment();
				delConfirmDialogView.cancel();
	        } 		
	        else if(R.id.proItem == v.getId()
	        	|| R.id.colItem0 == v.getId()
	        	|| R.id.colItem1 == v.getId()		        		
	        ){  
	        	JSONObject object = (JSONObject)v.getTag();
	    		goToProduct(object);
	        }	
	        else if(R.id.adItem == v.getId()){   
	        	// Ad rows carry their target URL in the tag; a null or empty URL does nothing, any
	        	// other is handed to the system with ACTION_VIEW.
	        	String url = (String)v.getTag(); 
				if(Utils.isNullOrEmpty(url)){
					return;
				}
        		Uri uri = Uri.parse(url);   
        		Intent intent = new Intent();        
        		intent.setAction(Intent.ACTION_VIEW);    
        		intent.setData(uri);     
        		startActivity(intent);     
	        }	
	        else if(R.id.refreshBtn == v.getId()){
				// This starts a new instance of this screen for the same item instead of reloading
				// this one, and finishes the current instance.
				Bundle bundle = new Bundle(); 
		    	bundle.putString("item_id", ""+itemId); 
				Intent intent = new Intent(context, TweetActivity.class);
				intent.putExtras(bundle); 
				startActivity(intent);
				finish();
	        }
		} 
	}; 
	
	/**
	 * Shares the item as plain text through the system chooser: the subject is the title and the
	 * text, "sms_body" and "Kdescription" extras all hold the message with the product link; a
	 * failure to start the chooser is printed, not shown.
	 */
	private void shareTo(Drawable drawable) { 
		String title = itemTitleView.getText().toString();
		String itemLink = LesConst.WEBSITE_ROOT + "digitchanws/ws/h5/_product?pro_id=" + itemId;
		String message = "「换技场产品推荐」" + title + " " + itemLink;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra("sms_body", message);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", message);
		intent.setType("text/plain"); 
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private void popupFlagDialog() {
		// The dialog is built on the first call and reused later, so the option views and their
		// listeners are looked up again on the existing dialog every time it opens.
		View flagsPopupView = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
    	if(flagDialogView == null){
			flagDialogView = new CommonDialog(context, flagsPopupView);
    	}
		
		// Each of the five options dismisses the dialog and sends its own tag text as the report
		// detail through submitReportData.
		View.OnClickListener flagsClickListener = new View.OnClickListener() { 
		    public void onClick(View v) {				       
		    	flagDialogView.dismiss();
		    	
		    	String text = (String)v.getTag();
				submitReportData(text);
		    }
		};
		RelativeLayout opt1View = (RelativeLayout)flagDialogView.findViewById(R.id.opt1);
		opt1View.setOnClickListener(flagsClickListener);
		RelativeLayout opt2View = (RelativeLayout)flagDialogView.findViewById(R.id.opt2);
		opt2View.setOnClickListener(flagsClickListener); 
		RelativeLayout opt3View = (RelativeLayout)flagDialogView.findViewById(R.id.opt3);
		opt3View.setOnClickListener(flagsClickListener);
		RelativeLayout opt4View = (RelativeLayout)flagDialogView.findViewById(R.id.opt4);
		opt4View.setOnClickListener(flagsClickListener);
		RelativeLayout opt5View = (RelativeLayout)flagDialogView.findViewById(R.id.opt5);
		opt5View.setOnClickListener(flagsClickListener); 
		LinearLayout cancelPopupButton = (LinearLayout)flagDialogView.findViewById(R.id.closePopupInnerWrapper); 
		cancelPopupButton.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {   
				flagDialogView.dismiss();
			}    
		});    
		flagDialogView.show(); 
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet);
 		
		// Reads the item id before anything else, since PullThread, started at the end of this
		// method, sends it in the item request.
		Intent intent = this.getIntent();
		if (intent != null) {
			itemId = Utils.toLongValue(intent.getStringExtra("item_id"), 0L);
		}
		// Only the first instance in the process measures the window; the static value is reused
		// afterwards.
		if (windowWidth == 0) windowWidth = Utils.getWindowWidth(this);

		// The share SDK clients are created with keys looked up in AppConst.KVS; mShareType comes
		// from the "key_share_type" extra and defaults to 1.
		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
		mShareType = getIntent().getIntExtra("key_share_type", 1);
		
		AuthInfo mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "https://www.appsite.example/login", 
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			
		
		// The Weibo client is registered with the AuthInfo built just above, holding the app key,
		// redirect page and requested scopes.
		mWBAPI = WBAPIFactory.createWBAPI(this); 
		mWBAPI.registerApp(this, mAuthInfo);
		
		mQQAuth = QQAuth.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
        mQQShare = new QQShare(this, mQQAuth.getQQToken()); 
		

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener); 
		topBarRightView = (LinearLayout) this.findViewById(R.id.topBarRight);
		searchBtnBoxView = (RelativeLayout) this.findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		settingsBoxView = (RelativeLayout) this.findViewById(R.id.settingsBox);
		settingsBoxView.setOnClickListener(activityListener);
		topItemsTitleView = (TextView) this.findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) this.findViewById(R.id.resultsBox4Top);
		 
		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerAd1View = (ImageView) this.findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);
		followPosterView = (TextView) this.findViewById(R.id.followPoster);
		followPosterView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView) this.findViewById(R.id.scrollBox);
		itemDetailContainerView = (RelativeLayout) this.findViewById(R.id.itemDetailContainer);
		// Tapping the detail area hides the soft keyboard when the input method reports itself
		// active.
		itemDetailContainerView.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {   			
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			    boolean isOpen = imm.isActive();
			    if (isOpen) { 
			        imm.hideSoftInputFromWindow(itemDetailContainerView.getWindowToken(), 0);
			    }
			}    
		});  
		posterPhotoView = (ImageView) this.findViewById(R.id.posterPhoto);
		posterPhotoView.setOnClickListener(activityListener);
		itemPosterView = (TextView) this.findViewById(R.id.posterName);
		itemPosterView.setOnClickListener(activityListener);
		posterTagView = (TextView) this.findViewById(R.id.posterTag);
		posterPostsView = (TextView) this.findViewById(R.id.posterPosts);
		seeAllPostsView = (TextView) this.findViewById(R.id.seeAllPosts);
		seeAllPostsView.setOnClickListener(activityListener);
		applyBtnView = (LinearLayout) this.findViewById(R.id.applyBtn);  
		applyBtnView.setOnClickListener(activityListener); 
		applyStatsBoxView = (LinearLayout) this.findViewById(R.id.applyStatsBox);
		itemApplyCountView = (TextView) this.findViewById(R.id.itemApplyCount);
		transactionNoticeBoxView = (LinearLayout) this.findViewById(R.id.transactionNoticeBox);
		transactionNoticeView = (TextView) this.findViewById(R.id.transactionNotice);
		
		itemTitleView = (TextView) this.findViewById(R.id.itemTitle);
		itemPostTimeView = (TextView) this.findViewById(R.id.itemPostTime);
		itemLocHeaderView = (TextView) this.findViewById(R.id.itemLocHeader);
		itemLocView = (TextView) this.findViewById(R.id.itemLoc);
		itemNeighborView = (TextView) this.findViewById(R.id.itemNeighbor);
		outboundTagItemsSectionView = (LinearLayout) this.findViewById(R.id.outboundTagItemsSection); 
		outboundTagItemsBoxView = (LinearLayout) this.findViewById(R.id.outboundTagItemsBox);
		inboundTagItemsSectionView = (LinearLayout) this.findViewById(R.id.inboundTagItemsSection);
		inboundTagItemsBoxView = (LinearLayout) this.findViewById(R.id.inboundTagItemsBox);

	    itemTextView = (WebView)findViewById(R.id.itemText);
	    itemTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
	    itemPhotosBoxView = (FrameLayout) this.findViewById(R.id.itemPhotosBox);
	    itemPhotosFlipperView = (ViewFlipper) this.findViewById(R.id.itemPhotosFlipper);
	    photoCounterView = (TextView) this.findViewById(R.id.photoCounter); 
	    // The gesture listener reads pos and coverPhotosCount, which the photo loading code fills
	    // in later.
	    gDetector = new GestureDetector(this, new MyGestureDetector());
	    
	    itemCatsBoxView = (LinearLayout) this.findViewById(R.id.itemCatsBox); 
	    applierTypeBoxView = (LinearLayout) this.findViewById(R.id.applierTypeBox);
	    applierTypeView = (TextView) this.findViewById(R.id.applierType);
	    joinTypeBoxView = (LinearLayout) this.findViewById(R.id.joinTypeBox);
	    joinTypeView = (TextView) this.findViewById(R.id.joinType);
	    itemTypeBoxView = (LinearLayout) this.findViewById(R.id.itemTypeBox);
	    itemTypeView = (TextView) this.findViewById(R.id.itemType); 
	    tradeTypeBoxView = (LinearLayout) this.findViewById(R.id.tradeTypeBox);
	    tradeTypeView = (TextView) this.findViewById(R.id.tradeType); 
	    priceBoxView = (LinearLayout) this.findViewById(R.id.priceBox);
	    priceView = (TextView) this.findViewById(R.id.price);
	    inventoryBoxView = (LinearLayout) this.findViewById(R.id.inventoryBox);
	    inventoryView = (TextView) this.findViewById(R.id.inventory); 
	    beginTimeBoxView = (LinearLayout) this.findViewById(R.id.beginTimeBox);
	    beginDateView = (TextView) this.findViewById(R.id.beginDate);
	    beginTimeView = (TextView) this.findViewById(R.id.beginTime);
	    endTimeBoxView = (LinearLayout) this.findViewById(R.id.endTimeBox);
	    endDateView = (TextView) this.findViewById(R.id.endDate);
	    endTimeView = (TextView) this.findViewById(R.id.endTime);
	    bottomResultsBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);  
	    itemReadsCountView = (TextView) this.findViewById(R.id.itemReadsCount);
	    itemStatsView = (RelativeLayout) this.findViewById(R.id.itemStats); 
		itemFlagView = (TextView) this.findViewById(R.id.itemFlag);
		itemFlagView.setOnClickListener(activityListener);
	    botBarBoxView = (RelativeLayout) this.findViewById(R.id.botBarBox);
	    botBarBoxView.setOnClickListener(activityListener);
	    likeItemBoxView = (LinearLayout) this.findViewById(R.id.likeItemBox);
	    likeItemBoxView.setOnClickListener(activityListener); 
		likeIconView = (ImageView) this.findViewById(R.id.likeIcon);  
		likeTextView = (TextView) this.findViewById(R.id.likeText);
	    favItemBoxView = (LinearLayout) this.findViewById(R.id.favItemBox); 
	    favItemBoxView.setOnClickListener(activityListener); 
		favIconView = (ImageView) this.findViewById(R.id.favIcon);  
		favTextView = (TextView) this.findViewById(R.id.favText);
	    writeReviewBoxView = (LinearLayout) this.findViewById(R.id.writeReviewBox); 
	    writeReviewBoxView.setOnClickListener(activityListener);
		writeReviewIconView = (ImageView) this.findViewById(R.id.writeReviewIcon);  
		replyTextView = (TextView) this.findViewById(R.id.replyText);  
		commentListHeaderView = (TextView) this.findViewById(R.id.commentListHeader);  
		commentListBoxView = (LinearLayout) this.findViewById(R.id.commentListBox); 
		moreCommentsView = (TextView) this.findViewById(R.id.moreComments);
		moreCommentsView.setOnClickListener(activityListener);
		replyHintBoxView = (FrameLayout) findViewById(R.id.replyHintBox);
		replyHintBoxView.setOnClickListener(activityListener);
		replyEntryView = (EditText) findViewById(R.id.replyEntry); 
		replyEntryView.setOnClickListener(activityListener);

		middleAdResultsBoxView = (LinearLayout) this.findViewById(R.id.middleAdResultsBox);
		bottomResultsBoxTitleView = (TextView) this.findViewById(R.id.bottomResultsBoxTitle);
		
  		// On success with a non-empty "user_info" the profile arrays are filled; any failure is
  		// ignored, leaving the previous arrays in place.
  		respProfileHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try {
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						String resp = data.getString("user_info");
  						if (!Utils.isNullOrEmpty(resp)) {
  							displayUserInfo(resp);
  						}
  					} 
  				} catch (Exception e) { 
  				}
  			} 
  		};  
		
  		// A "followed" value of 1 shows the followed label on a white border, any other value,
  		// including a missing one parsed to 0, shows the follow label on the app-colour border.
  		followPosterHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try {
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						String followed = data.getString("followed"); 
  						int flag = Utils.toIntValue(followed, 0);
  						if(flag == 1){
  							followPosterView.setText(getResources().getString(R.string.lovedit));
  							followPosterView.setBackgroundResource(R.drawable.border_white);
  						}
  						else{ 
  							followPosterView.setText(getResources().getString(R.string.loveit));
  							followPosterView.setBackgroundResource(R.drawable.border_app_color);
  						}  
  					} 
  					else {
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
  		
  		// Result of the initial item request: the loading box is hidden and the top bar's right
  		// part shown on every outcome before the result is checked.
  		respHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try {
  					dataLoadingBoxView.setVisibility(View.GONE);
  					topBarRightView.setVisibility(View.VISIBLE);
  					
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						refreshBtnView.setImageResource(R.drawable.refresh1);
  						String resp = data.getString("item_info");
  						if (Utils.isNullOrEmpty(resp)) { 
  							loadFailedBoxView.setVisibility(View.VISIBLE);
  							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
  							return;
  						}  
  						// org.json's getString throws when a key is absent, so an item without
  						// "faved" or "liked" ends here in the catch with the DATA_UNLOADED toast
  						// and nothing drawn.
  						item = new JSONObject(resp);
  						
  						// faved and liked are set before printItemInfo because that method reads
  						// them to choose the like and fav icons.
  						int flag = Utils.toIntValue(item.getString("faved"), 0);
  						if(flag == 1){
  							faved = true;
  						}
  						flag = Utils.toIntValue(item.getString("liked"), 0);
  						if(flag == 1){
  							liked = true;
  						}
  						
  						// printItemInfo runs before listCoverPhotos, so a video slide added by
  						// setItemVideo becomes flipper child 0 and the photos follow it;
  						// onSingleTapUp relies on this order.
  						printItemInfo();

  	  					if(item.has("comments")){
  	  						listItemComments(item.getString("comments"));
  	  					}
  	  					
  	  					// Cover photos are listed after the item info so coverPhotosCount,
  	  					// recomputed there from the flipper's child count, includes the video
  	  					// slide.
  	  					if(item.has("photos")){
	  	  					itemPhotos = item.getString("photos");  
	  	  					listCoverPhotos(itemPhotos);
  	  					} 
  	  					
  	  					// The counter shows the displayed child as a 1-based index over
  	  					// coverPhotosCount, for example "1/4" for a video and three photos.
  	  					setPhotoCounter();
  						
  						// The scroll box is revealed and moved to the top only after all the
  						// content is added.
  						if(showInfoBody == 1){
  							scrollBoxView.setVisibility(View.VISIBLE);
	  	  					scrollBoxView.smoothScrollTo(0, 0);
	  	  					scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
  							botBarBoxView.setVisibility(View.VISIBLE);
  						} 
					} 
					else { 
  						// Failure path: a server error message goes into the failure box, a 404
  						// message only appears as a toast, and with neither the no-wifi icon and
  						// the connection text are shown.
  						refreshBtnView.setImageResource(R.drawable.icon_warn);
  						
						String mesg404 = data.getString(LesConst.ERROR_404); 
						String mesg = data.getString(LesConst.ERROR_MSG); 
  						if(!Utils.isNullOrEmpty(mesg)){
		  					loadFailedBoxView.setVisibility(View.VISIBLE);
		  					loadFailedTextView.setText(mesg);
						}    
  						else if(!Utils.isNullOrEmpty(mesg404)){
	  						Toast.makeText(context, mesg404, Toast.LENGTH_SHORT).show();
  						}
  						else{
  							refreshBtnView.setImageResource(R.drawable.no_wifi);
		  					loadFailedBoxView.setVisibility(View.VISIBLE);
		  					loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
  						}
	  				} 
  				} catch (Exception e) { 
					Toast.makeText(context, 
							getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show();  				}
  			} 
  		};  
  		
		// Started only after respHandler is assigned, because the thread sends its result there;
		// the other handlers are not used by this thread.
		new PullThread().start();

		// Receives top items from loadAppPromotions; failures are ignored and the carousel stays
		// hidden.
		promotionsHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try {
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						parseAppPromotions(data);
					} 
  				} catch (Exception e) { 
				}
  			} 
  		}; 
  		
		// Receives related items from loadRelItems; failures are ignored and nothing is added.
		relItemsHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try {
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						parseRelItems(data);
					} 
  				} catch (Exception e) { 
				}
  			} 
  		};  		
  		
  		// The reply's "faved" flag and "fav_count" replace the local state: for example "faved"
  		// "1" with "fav_count" "3" shows iifav_on in the app colour and "3", while a count of 0
  		// shows the plain fav label.
  		addItemToFavHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try { 
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						// itemFavCount is stored at the end so it reflects the server's count, not
  						// a local increment.
  						int count = Utils.toIntValue(data.getString("fav_count"));
  						String favedFlag = data.getString("faved");
						if(Utils.toIntValue(favedFlag) == 1){
							faved = true;

							favIconView.setImageResource(R.drawable.iifav_on);
	  						favTextView.setTextColor(getResources().getColor(R.color.app_color));
						}
						else{
							faved = false;

							favIconView.setImageResource(R.drawable.iifav_off);
	  						favTextView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						if(count > 0){
	  						favTextView.setText(count+"");
						}
						else{
	  						favTextView.setText(getResources().getString(R.string.fav));
						}

						itemFavCount = count;
					} 
  					else {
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
  		
  		// Like state is taken entirely from the reply: "liked" 0 gives the off icon in dark grey,
  		// any other value the on icon in the app colour, and a count of 0 shows the like label
  		// instead of a number.
  		likeItemHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try { 
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						int count = Utils.toIntValue(data.getString("like_count"));
  						likeTextView.setText(count+"");
  						String likedFlag = data.getString("liked");
						if(Utils.toIntValue(likedFlag) == 0){

							likeIconView.setImageDrawable(getResources().getDrawable(R.drawable.ilike_off));
	  						likeTextView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						else{

							likeIconView.setImageDrawable(getResources().getDrawable(R.drawable.ilike_on));
	  						likeTextView.setTextColor(getResources().getColor(R.color.app_color));
						}

						if(count > 0){
	  						likeTextView.setText(count+"");
						}
						else{
	  						likeTextView.setText(getResources().getString(R.string.like));
						}

						itemLikeCount = count;
					} 
  					else {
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
   		
  		// After a posted comment the local total goes up by one and the reply count label follows
  		// it; the input is cleared and the returned comment is put on top of the list.
  		commentHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try { 
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						
  						// Toggles the soft keyboard that was forced open when the reply dialog
  						// appeared.
  						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
  				        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  						
  						itemCommentCount++;
  						// The new comment goes on top, so the next page starts one further down.
  						commentStart++;
  						replyTextView.setText(itemCommentCount+"");
  						replyInpView.setText("");
						// The more link is shown once the local total exceeds one page,
						// LesConst.TOP_15.
						if(itemCommentCount > LesConst.TOP_15){
		  					moreCommentsView.setVisibility(View.VISIBLE); 
						}
						
  						// replyInpView is set only by popupReplyDialog; the comment was typed
  						// there, so it exists by the time this reply arrives.
  						String resp = Utils.toStringValue(data.getString(AppConst.RESULT_LIST)); 
  						insertCommentView(resp);
  						scrollBoxView.scrollTo(0, 400);
					}  					
  					else {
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
   		
  		// Mirrors commentHandler: the total and the paging offset go down by one, the label falls
  		// back to the write_review text at zero, and the more link hides when fewer than one page
  		// remain.
  		delCommentHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try { 
  					int result = msg.what;
  					if (result == LesConst.YES) {
  						itemCommentCount--;
  						commentStart--;
  						replyTextView.setText(itemCommentCount+"");
  						if(itemCommentCount <= 0){
  							replyTextView.setText(getString(R.string.write_review));
  						}
						if(itemCommentCount < LesConst.TOP_15){
		  					moreCommentsView.setVisibility(View.GONE); 
						}
						
						// Rows are matched by their tag against commentToDel; if more than one
						// matches, the last matching index is removed, and with no match the list
						// is left as it is.
						int totalViews = commentListBoxView.getChildCount();
						int position = -1;
						for(int i=0; i<totalViews; i++){
							String id = commentListBoxView.getChildAt(i).getTag().toString();
							if(id.equals(commentToDel)){
								position = i;
							}
						}
						if(position > -1){
							commentListBoxView.removeViewAt(position);
						}
					} 
  					else {
						Toast.makeText(context, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
	  				} 
  				} catch (Exception e) { 
					Toast.makeText(context, 
							getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show(); 				}
  			} 
  		};  
  		
  		// A fetched page is appended below the existing rows; the more link hides once
  		// commentStart plus one page reaches itemCommentCount, meaning this page holds the last
  		// comments.
  		moreCommentsHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try { 
  					int result = msg.what;
  					Bundle data = msg.getData();
  					if (result == LesConst.YES) {
  						if(commentStart+LesConst.TOP_15 >= itemCommentCount){
		  					moreCommentsView.setVisibility(View.GONE); 
						}
						String resp = Utils.toStringValue(data.getString(AppConst.RESULT_LIST)); 
  						for (View cv : new CommunityCommentItemAdapter(context, activityListener, new JSONArray(resp)).getViews()) commentListBoxView.addView(cv);
					} 
  					else {
						Toast.makeText(context, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
	  				} 
  				} catch (Exception e) { 
					Toast.makeText(context, 
							getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show(); 				}
  			} 
  		};   
   
  		// A successful report shows flag_posted; otherwise the text under LesConst.SUBMIT in the
  		// reply bundle is shown.
  		postReportDataHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				try { 
  					int result = msg.what; 
  					String message = null;
  					if (result == LesConst.YES) {
  						message = getResources().getString(R.string.flag_posted);
  						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					} 
  					else {
  				   		Bundle data = msg.getData();
  		  				message = data.getString(LesConst.SUBMIT);
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					} 
  				} catch (Exception e) { 
					Toast.makeText(context, 
							getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show();
				}
  			} 
  		}; 
		
  		// Result of apply(): the progress dialog is closed first so it does not stay up on any of
  		// the branches below.
  		applyHandler = new MessageHandler() {
  			@Override
  			public void handleMessage(Message msg) {
  				int result = -1;
  				try {
  					if(progressDialog != null && progressDialog.isShowing()){
  						progressDialog.cancel();
  					}
  					
  					Bundle data = msg.getData();
  					result = msg.what;
  					if (result == LesConst.YES) {
  						// Keeping the returned "order_id" makes later taps on the apply button and
  						// the picker's apply button show the posted notice instead of posting
  						// again.
  						matchId = data.getString("order_id");
  						matchCount = Utils.toIntValue(data.getString("match_count")); 
  						
  						resetMatchCountViews();
  						
	  		    		popupConfirmWindow(getString(R.string.apply_posted));
					} 
  					else { 
  	  					// A non-empty LOGGED_IN entry means the request needs a login, so the
  	  					// login window opens and no toast is shown.
  	  					String is_logged_in = data.getString(LesConst.LOGGED_IN); 
  	  					if(!Utils.isNullOrEmpty(is_logged_in)){ 
  	  						popupLoginWindow(null);
  	 				        return;
		  				}
  	  					String error500 = data.getString(LesConst.ERROR_500); 
  	  					if(!Utils.isNullOrEmpty(error500)){ 
  	  						Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
		  				}
  	  					else{
  	  						Toast.makeText(context, 
									getResources().getString(R.string.CONN_NOT_AVAILABLE), 
									Toast.LENGTH_SHORT).show();
								}
						}
				} catch (Exception e) { 
					Toast.makeText(context, 
							getResources().getString(R.string.DATA_POSTING_FAILED), 
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	} 

	/**
	 * Fetches the item off the main thread; quitSafely is requested before loop, so loop returns
	 * at once and the thread ends after sending its one message.
	 */
	class PullThread extends Thread {  
		@Override
		public void run() { 
			Looper.prepare();
			
			Message msg = new Message();
			pullData(msg);

			respHandler.sendMessage(msg);
			
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}
	
	/**
	 * Posts the item id to the item service and lets MsgWrapper.wrap fill msg; if the request
	 * throws, the untouched msg is still sent by PullThread and respHandler takes its failure
	 * path.
	 */
	private void pullData(Message msg) { 
		try { 
      		Map<String, Object> map = new HashMap();
      		map.put("item_id", ""+itemId);
      		RequestWS requestWS = new RequestWS();
      		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/item"); 
			MsgWrapper.wrap(strResp, msg);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}    
	
	/**
	 * Runs the top-items request on the calling thread, asking for LesConst.TOP_5 items, and
	 * passes the wrapped reply to promotionsHandler.
	 */
	protected void loadAppPromotions() { 
		String mesg = null; 
		try {
			ShowTopItemsWS topItemsWS = new ShowTopItemsWS();
			mesg = topItemsWS.request(context, null, null, LesConst.TOP_5);

			Message msg = new Message();
			MsgWrapper.wrap(mesg, msg);
			
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}
	
	/**
	 * Runs the related-items request for this item on the calling thread and passes the wrapped
	 * reply to relItemsHandler.
	 */
	protected void loadRelItems() { 
		String mesg = null;
		try {
      		Map<String, Object> map = new HashMap();
      		map.put("item_id", ""+itemId);
			RequestWS request = new RequestWS();
			mesg = request.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/relatives"); 

			Message msg = new Message();
			MsgWrapper.wrap(mesg, msg);
			
			relItemsHandler.sendMessage(msg);
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}

	/**
	 * Related items come under the "rrl" key; each row built by TweetListAdapter is appended to
	 * the bottom list and uses activityListener, whose rowTweet branch opens that item.
	 */
	private void parseRelItems(Bundle data){
		String relItemsText = data.getString("rrl");
		if(!Utils.isNullOrEmpty(relItemsText)){ 
			try {

				JSONArray items = new JSONArray(relItemsText);
				TweetListAdapter adapter = new TweetListAdapter(context, 
						R.layout.list_item_tweet_box, items, activityListener); 
				adapter.addViews();
				List<View> views = adapter.getItems();
				
				if(views != null && views.size() > 0){
					for(int i=0; i<views.size(); i++){
						View thumbView = views.get(i); 
						bottomResultsBoxView.addView(thumbView); 
					}
				} 
		    	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 
		} 
	}
	 
	/**
	 * Copies item fields into the views in a fixed order; every field is read with getString, so
	 * the first missing key throws, the rest of the fields are left unapplied, and the exception's
	 * message is shown as a toast.
	 */
	private void printItemInfo(){ 
		try {
    		String title = item.getString("name");
    		itemTitleView.setText(title);
			if(!Utils.isNullOrEmpty(title)){
				itemTitleView.setVisibility(View.VISIBLE);
			}
			
    		String posttime = item.getString("add_time");
    		itemPostTimeView.setText(posttime);
			
			applierType = item.getString("applier_type");
			if(Utils.isNullOrEmpty(applierType)){
				applierTypeBoxView.setVisibility(View.GONE);
			}
			else{
				applierTypeView.setText(Utils.parseApplierTypeText(context, applierType));
			}

			joinType = item.getString("join_type");
			if(Utils.isNullOrEmpty(joinType)){
				joinTypeBoxView.setVisibility(View.GONE);
			}
			else{
				joinTypeView.setText(Utils.parseJoinTypeText(context, joinType));
			}
			
			itemType = item.getString("item_type");
			if(Utils.isNullOrEmpty(itemType)){
				itemTypeBoxView.setVisibility(View.GONE);
			}
			else{
				itemTypeView.setText(Utils.parseItemTypeText(context, itemType));
			}
			
			tradeType = item.getString("trade_type"); 
			if(Utils.isNullOrEmpty(tradeType)){
				tradeTypeBoxView.setVisibility(View.GONE);
			}
			else{
				tradeTypeView.setText(Utils.parseTradeTypeText(context, tradeType));
			}
			
			price = item.getString("price"); 
			// The price box shows only for a non-empty price on an item whose trade type equals
			// AppConst.ITEM_TYPE_SALE ignoring case; a parsed price of 0 shows the free label,
			// anything else is prefixed with the currency label.
			if(Utils.isNullOrEmpty(price) || !AppConst.ITEM_TYPE_SALE.equalsIgnoreCase(tradeType)){
				priceBoxView.setVisibility(View.GONE);
			}
			else{
				final String priceText = Utils.parsePriceText(context, price);
				if(Utils.toFloatValue(priceText) == 0){
					priceView.setText(getResources().getString(R.string.free));
				}
				else{
					priceView.setText(getResources().getString(R.string.money_rmb) + priceText);
				}
			}

			inventory = item.getString("inventory"); 
			if(Utils.isNullOrEmpty(inventory)){
				inventoryBoxView.setVisibility(View.GONE); 
			}
			else{ 
				// The "#" placeholder in the f_001 text is replaced by the inventory and a space,
				// so inventory "8" puts "8 " where the "#" was.
				inventoryView.setText(getString(R.string.f_001).replace("#", inventory+" ")); 
			}

			// Each time box is shown only when its date is present; the time string is copied
			// without a check.
			beginsDate = item.getString(AppConst.BEGINS_DATE);  
			beginsTime = item.getString(AppConst.BEGINS_TIME);  
			if(Utils.isNullOrEmpty(beginsDate)){
				beginTimeBoxView.setVisibility(View.GONE);
			}
			else{
				beginDateView.setText(beginsDate);
				beginTimeView.setText(beginsTime);
				beginTimeBoxView.setVisibility(View.VISIBLE);
			}
			endsDate = item.getString(AppConst.ENDS_DATE); 
			endsTime = item.getString(AppConst.ENDS_TIME); 
			if(Utils.isNullOrEmpty(endsDate)){
				endTimeBoxView.setVisibility(View.GONE);
			}
			else{
				endDateView.setText(endsDate);
				endTimeView.setText(endsTime);
				endTimeBoxView.setVisibility(View.VISIBLE);
			}
			
			// The poster id is stored in the tags of the name, photo, posts and see-all views,
			// which the click branches read to open the user's home page.
			posterId = item.getString("adder_id");
			final String posterName = item.getString("adder_name");  
			String photoUrl = item.getString("adder_avatar");  
			posterTagView.setText(item.getString("adder_city")); 

			itemPosterView.setText(posterName);
			itemPosterView.setTag(posterId);
			posterPostsView.setTag(posterId);
			seeAllPostsView.setTag(posterId);
			if(!Utils.isNullOrEmpty(photoUrl)){ 
				try {
					Glide.with(context).load(photoUrl).into(posterPhotoView); 
				} catch (Exception e1) { 
				}
			} 
			posterPhotoView.setTag(posterId);
			
			// Only the followed case changes the button here; for any other value the layout's
			// default look stays.
			int flag = Utils.toIntValue(item.getString("followed")); 
			if(flag == 1){ 
				followPosterView.setText(getResources().getString(R.string.lovedit));
				followPosterView.setTextColor(getResources().getColor(R.color.dark_grey));
				followPosterView.setBackgroundResource(R.drawable.border_white);
			}
			
			String content = item.getString("desc"); 
			itemDetail = content;
			
  			// Escaping comes before the "<br/>" insertion so the inserted tags are not escaped:
  			// "a<b\nc" becomes "a&lt;b<br/>c".
  			content = escapeHtmlText(content);
  			content = content.replaceAll("\n","<br/>");
  			// Links are found in the escaped text and each is replaced with Utils.formatUrlLink's
  			// form of it.
  			List<String> links = Utils.parseUrlLink(content);
  			if(links != null && links.size() > 0){
  				for(String link : links){
  					String newLink = Utils.formatUrlLink(link);
  					content = content.replace(link, newLink);
  				}
  			} 

	    	// The final HTML is loaded with WEBSITE_ROOT as base URL; WebViewClientMonitor then
	    	// routes link taps and image taps.
	    	itemDetail = Utils.addCss(content);
			initCommonWebView(itemTextView, windowWidth);
			itemTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, itemDetail, 
					LesConst.TEXT_HTML, LesConst.UTF_8, null);
			// The name "imagelistener" must match window.imagelistener in the script injected by
			// addImageClickListener. Renaming one without the other breaks image taps.
			itemTextView.addJavascriptInterface(new JavascriptInterface(TweetActivity.this, ""+itemId, itemDetail), "imagelistener");
        	itemTextView.setWebViewClient(new WebViewClientMonitor()); 

    		// Both skill arrays are parsed from strings held in the item; a value that is not
    		// valid JSON array text throws and ends printItemInfo here.
    		String outboundSkills = item.getString(AppConst.OUTBOUND_SKILLS);  
    		itemOutboundSkills = new JSONArray(outboundSkills);
    		
    		String inboundSkills = item.getString(AppConst.INBOUND_SKILLS);  
    		itemInboundSkills = new JSONArray(inboundSkills);
    		
			if(itemOutboundSkills != null && itemOutboundSkills.length() > 0){
				outboundTagItemsSectionView.setVisibility(View.VISIBLE);
				TagColAdapter adapter = new TagColAdapter(context, 
						R.layout.tag_item_col, itemOutboundSkills, activityListener, false, false); 
				adapter.addViews();
				List<View> views = adapter.getItems();
				if(views != null && views.size() > 0){
					for(int i=0; i<views.size(); i++){
						View itemView = views.get(i);
						// The listener is set on every tag view after the adapter builds it, so a
						// tap reaches activityListener whatever the adapter set.
						itemView.setOnClickListener(activityListener);  
						outboundTagItemsBoxView.addView(itemView); 
					}
				}
			}
			else{
				outboundTagItemsSectionView.setVisibility(View.GONE);
			}
			
			if(itemInboundSkills != null && itemInboundSkills.length() > 0){
				inboundTagItemsSectionView.setVisibility(View.VISIBLE);
				TagColAdapter adapter = new TagColAdapter(context, 
						R.layout.tag_item_col, itemInboundSkills, activityListener, false, false); 
				adapter.addViews();
				List<View> views = adapter.getItems();
				if(views != null && views.size() > 0){
					for(int i=0; i<views.size(); i++){
						View itemView = views.get(i);
						itemView.setOnClickListener(activityListener); 
						inboundTagItemsBoxView.addView(itemView); 
					}
				}
			}
			else{
				inboundTagItemsSectionView.setVisibility(View.GONE);
			}

			String count = item.getString("view_count");
			itemReadsCountView.setText(count); 
			
			if(liked){
				likeIconView.setImageResource(R.drawable.ilike_on);
				likeTextView.setTextColor(getResources().getColor(R.color.app_color));
			}
			// Like and fav counts are shown as numbers only when above 0; otherwise the layout's
			// label stays.
			itemLikeCount = Utils.toIntValue(item.getString("likers_count"));
			if(itemLikeCount > 0){
				likeTextView.setText(itemLikeCount+"");
			}
			itemStatsView.setVisibility(View.VISIBLE);  
			
			// itemCommentCount starts from the server's "replies_count" and is then kept in step
			// locally by the comment and delete handlers.
			itemCommentCount = Utils.toIntValue(item.getString("replies_count"));
			if(itemCommentCount > 0){
  				replyTextView.setText(itemCommentCount+"");  
  				commentListHeaderView.setVisibility(View.VISIBLE);
  				commentListHeaderView.setText(itemCommentCount+" "+getString(R.string.comment)); 
			}  
			
			itemFavCount = Utils.toIntValue(item.getString("favers_count"));
			if(faved){
				favIconView.setImageResource(R.drawable.iifav_on);
				favTextView.setTextColor(getResources().getColor(R.color.app_color));
			}
			if(itemFavCount > 0){
				favTextView.setText(itemFavCount+"");
			}

			// The apply count is shown only when above 0 by resetMatchCountViews.
			matchCount = Utils.toIntValue(item.getString("match_count"));
			resetMatchCountViews();

			// A present video URL adds a video slide to the flipper before listCoverPhotos adds
			// the photos.
			String videoUrl = item.getString("video_url");
			if(!Utils.isNullOrEmpty(videoUrl)){
				setItemVideo(videoUrl);
			}
			
			// Each category object in "cat_arr" becomes a cat_item_col view showing its "name"; an
			// element that is not an object or lacks "name" is skipped through the inner catch.
			String catData = item.getString("cat_arr");
			if(!Utils.isNullOrEmpty(catData)){
				JSONArray data = new JSONArray(catData);  
				JSONObject dataObj = new JSONObject();
				for(int i=0; i<data.length(); i++){
					try {
						dataObj = (JSONObject) data.get(i);
						View catItemView = View.inflate(context, R.layout.cat_item_col, null); 
						TextView catNameView = (TextView)catItemView.findViewById(R.id.catName);

			    		String catName = dataObj.getString("name");  
						catNameView.setText(catName);

						itemCatsBoxView.addView(catItemView);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}

			String province = item.getString("province");
			if(!Utils.isNullOrEmpty(province)){
				itemLocHeaderView.setText(province);
				itemLocHeaderView.setVisibility(View.VISIBLE);
			}

			String address = item.getString("address");
			if(!Utils.isNullOrEmpty(address)){
				itemLocView.setText(address);
				itemLocView.setVisibility(View.VISIBLE);
			}
			
			String neighborhoods = item.getString("neighborhoods");
			if(!Utils.isNullOrEmpty(neighborhoods)){
				itemNeighborView.setText(neighborhoods);
				itemNeighborView.setVisibility(View.VISIBLE);
			}
			
			String lat = item.getString("lat"); 
			String lon = item.getString("lon");
			if(!Utils.isNullOrEmpty(lat) && !Utils.isNullOrEmpty(lon)){ 
			}

			onShelf = Utils.toIntValue(item.getString("on_shelf")); 
			
			// Keeps a recently-browsed list in a file with this item first: with a stored list
			// "5", "9", "7" joined by OBJECT_SP and itemId 9, the map gets 9 then 5, the second 9
			// keeps its first position, then 7, and "9 5 7" joined by OBJECT_SP is saved.
			String recently_browsed = Utils.readFile("browsed_tweet_items.skill.ini");  
			if(Utils.isNullOrEmpty(recently_browsed)){ 
				Utils.saveFile("browsed_tweet_items.skill.ini", ""+itemId);
			}
			else{ 
				StringBuffer recentlyBrowsedBuffer = new StringBuffer();
				// A LinkedHashMap keeps first-insertion order and ignores the position of a
				// repeated key, which removes duplicates while keeping the current item at the
				// head.
				Map<String, String> browsedIds = new LinkedHashMap();
				browsedIds.put(""+itemId, ""+itemId);
				String[] ids = recently_browsed.split(LesConst.OBJECT_SP);
				// Only the first LesConst.TOP_100 stored ids are read, so the saved list has at
				// most TOP_100 plus one entries.
				for(int i=0; i<LesConst.TOP_100 && i<ids.length; i++){
					String id = ids[i];
					browsedIds.put(id, id);
				}
				
				Iterator iter = browsedIds.keySet().iterator();  
				while (iter.hasNext()) { 
					String oldId = iter.next().toString();
					recentlyBrowsedBuffer.append(oldId);
					if(iter.hasNext()){
						recentlyBrowsedBuffer.append(LesConst.OBJECT_SP); 
					}
		        }
				
				Utils.saveFile("browsed_tweet_items.skill.ini", recentlyBrowsedBuffer.toString());
			}
			
			
		} catch (Exception e) { 
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();	
		}
	}
	
	private static String escapeHtmlText(String text) {
		if (text == null) {
			return "";
		}
		// "&" must be replaced first. Otherwise the "&" inside the "&lt;", "&gt;", "&quot;" and
		// "&#39;" produced by the later replacements would become "&amp;lt;" and so on. Null input
		// gives "".
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // A back key press finishes the activity directly and consumes the event.
	   if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	        finish();
	        
	        //do not execute "super.onKeyDown(keyCode, event)" 
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	 
	/**
	 * Index of the displayed flipper child; only onFling changes it, keeping it between 0 and
	 * coverPhotosCount minus one.
	 */
	private int pos = 0;
	/**
	 * Number of slides in the flipper, counting the video slide and the photos; the gesture code
	 * and the counter read it.
	 */
	int coverPhotosCount = 0;
	/**
	 * Set once any slide exists; dispatchTouchEvent only routes touches to the gesture detector
	 * when it is true.
	 */
	boolean hasTopSlide = false;
	/**
	 * Adds one slide per photo object to the flipper; an empty or null string adds nothing, and a
	 * parse failure stops silently with the slides added so far.
	 */
	private void listCoverPhotos(String resp){
		if(Utils.isNullOrEmpty(resp)){ 
			return;
		}

		try {
    		JSONArray data = new JSONArray(resp);
			if(data.length() > 0){
				itemPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}
			// The count is set before the loop from the existing children plus the new photos, so
			// a video slide added earlier is included: one video and three photos give 1 + 3 = 4.
			coverPhotosCount = itemPhotosFlipperView.getChildCount() + data.length();
			
			for(int i=0; i<data.length(); i++){  
				JSONObject photo = data.getJSONObject(i);
				
				View itemView = View.inflate(context, R.layout.slide_img_box, null);
				final ImageView imageView = (ImageView)itemView.findViewById(R.id.itemPhoto);  
				String url = photo.getString("url");
				try {
					// URLs ending in "gif" or "GIF" go through loadImage, all others through
					// Glide; a load failure is swallowed and the slide is still added.
					if(url.endsWith("gif") || url.endsWith("GIF")){
						loadImage(imageView, url);
					}
					else{
						Glide.with(context).load(url).into(imageView);
					} 
				} catch (Exception e) {
				} 
				// The first photo's URL is kept in imageUrl.
				if(i==0){
					imageUrl = url;
				}
		    	
				itemPhotosFlipperView.addView(itemView);
			} 
			 
		} catch (Exception e) { 
		} 
	}
	
	/**
	 * Shows the 1-based position over the total: with child 2 displayed and four slides the text
	 * is "3/4".
	 */
	private void setPhotoCounter(){
		int index = itemPhotosFlipperView.getDisplayedChild();
		photoCounterView.setText((index+1)+"/"+coverPhotosCount);
		photoCounterView.setVisibility(View.VISIBLE);
	}

	String itemVideoUrl = null;
	/**
	 * Adds a video slide with a Glide thumbnail; itemVideoUrl is re-read from the item and
	 * trimmed, and onSingleTapUp uses it to treat slide 0 as the video.
	 */
	private void setItemVideo(String videoUrl){
		try {
			itemVideoUrl = item.getString("video_url"); 
			itemVideoUrl = itemVideoUrl.trim();
			if(!Utils.isNullOrEmpty(videoUrl)){
				// The count is raised here because listCoverPhotos has not run yet; it later
				// recomputes the count from the child count, which already holds this slide.
				coverPhotosCount += 1;
				itemPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}
		} catch (Exception e1) { 
		} 

		LayoutInflater mInflater = LayoutInflater.from(context);
    	View videoItemBoxView = mInflater.inflate(R.layout.slide_video_box, null);

    	FrameLayout videoItemView = (FrameLayout)videoItemBoxView.findViewById(R.id.videoItemBox);

    	ImageView thumbView = (ImageView)videoItemBoxView.findViewById(R.id.videoItem); 
    	Glide.with(this).load(videoUrl).into(thumbView);
    	
    	itemPhotosFlipperView.addView(videoItemBoxView);   
	}
	 
	 
	/**
	 * Lays out the photos after the first BIG_PHOTOS_LIST_SIZE as thumbnail rows of three; the row
	 * count comes from Utils.calRowSize, and each thumbnail opens the gallery at its own index.
	 */
	private void listItemThumbPhotos(String resp){
		if(Utils.isNullOrEmpty(resp)){ 
			return;
		}

		try {
    		JSONArray data = new JSONArray(resp);
    		// With twelve photos, 12 - 5 = 7 thumbnails remain; zero or fewer leaves the box as it
    		// is.
    		int thumbPhotoCount = data.length() - BIG_PHOTOS_LIST_SIZE;
			if(thumbPhotoCount > 0){
				itemPhotosBoxView.setVisibility(View.VISIBLE);
				int rowSize = Utils.calRowSize(thumbPhotoCount, THUMB_PHOTOS_COLUMN_SIZE);
				
				for(int i=0; i<rowSize; i++){
					LayoutInflater mInflater = LayoutInflater.from(context);
			    	View thumbRowView = mInflater.inflate(R.layout.row_3cols_box, null);
			    	
			    	ImageView thumbPhotoView = (ImageView)thumbRowView.findViewById(R.id.itemPhoto1);
			    	
					// Row i covers photo indices 5 + 3i, 6 + 3i and 7 + 3i; row 0 shows photos 5,
					// 6 and 7.
					int position = BIG_PHOTOS_LIST_SIZE + i*THUMB_PHOTOS_COLUMN_SIZE;
					final int photoIndex = position; 
					JSONObject photoObject = data.getJSONObject(position);
					String thumbUrl = photoObject.getString("url_normal");
					loadImage(thumbPhotoView, thumbUrl);
					thumbPhotoView.setOnClickListener(new View.OnClickListener() { 
					    public void onClick(View v) {  
							Bundle bundle = new Bundle();
					    	bundle.putString("item_id", ""+itemId);
					    	bundle.putString("start", ""+photoIndex);
							
							Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
							intent.putExtras(bundle);  
							startActivity(intent);
					    }     
					});

			    	ImageView thumbPhotoView2 = (ImageView)thumbRowView.findViewById(R.id.itemPhoto2);
					position += 1;
					final int photoIndex2 = position; 
					// A cell past the end of the array is made INVISIBLE rather than GONE, so a
					// short last row keeps its column widths.
					if(data.length() <= position){
						thumbPhotoView2.setVisibility(View.INVISIBLE);
					}
					else{
						JSONObject photoObject2 = data.getJSONObject(position);
						String thumbUrl2 = photoObject2.getString("url");
						loadImage(thumbPhotoView2, LesConst.WEBSITE_ROOT + thumbUrl2);
						thumbPhotoView2.setOnClickListener(new View.OnClickListener() { 
						    public void onClick(View v) { 
								Bundle bundle = new Bundle();
						    	bundle.putString("item_id", ""+itemId);
						    	bundle.putString("start", ""+photoIndex2);
								
								Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
								intent.putExtras(bundle);  
								startActivity(intent);
						    }     
						});
					}

			    	ImageView thumbPhotoView3 = (ImageView)thumbRowView.findViewById(R.id.itemPhoto3);
					position += 1;
					final int photoIndex3 = position; 
					if(data.length() <= position){
						thumbPhotoView3.setVisibility(View.INVISIBLE);
					}
					else{
						JSONObject photoObject3 = data.getJSONObject(position);
						String thumbUrl3 = photoObject3.getString("url");
						loadImage(thumbPhotoView3, LesConst.WEBSITE_ROOT + thumbUrl3);
						thumbPhotoView3.setOnClickListener(new View.OnClickListener() { 
						    public void onClick(View v) { 
								Bundle bundle = new Bundle();
						    	bundle.putString("item_id", ""+itemId);
						    	bundle.putString("start", ""+photoIndex3);
								
								Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
								intent.putExtras(bundle);  
								startActivity(intent);
						    }     
						});
					}
					
					// Each row is inserted at index i, so the rows come before any views the box
					// already holds, in row order.
					itemPhotosBoxView.addView(thumbRowView, i);
				}
			} 
			
		} catch (Exception e) { 
		} 
	}
	
	/**
	 * Shows the first page of comments that came with the item; the more link appears when the
	 * item's total is larger than the number of comments returned.
	 */
	private void listItemComments(String resp){ 
		if(Utils.isNullOrEmpty(resp)){ 
			return;
		} 
		commentListBoxView.setVisibility(View.VISIBLE);
		
		try { 
    		JSONArray data = new JSONArray(resp);
    		
    		if(itemCommentCount > data.length()){
            	moreCommentsView.setVisibility(View.VISIBLE);
    		}
    		
    		CommunityCommentItemAdapter commentListAdapter = new CommunityCommentItemAdapter(context, activityListener, data); 
    		ArrayList<View> commentListView = commentListAdapter.getViews();
    		
    		if(commentListView != null && commentListView.size() > 0){
    			for(int i=0; i<commentListView.size(); i++){
        			// Views are inserted at index i, so they keep the returned order and sit above
        			// any rows already present.
        			commentListBoxView.addView(commentListView.get(i), i); 
    			} 
    		}
    		
		} catch (Exception e) { 
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		} 
	}
	
	/**
	 * Only the first view built from the reply is used, inserted at the top of the list; an empty
	 * reply or a parse failure adds nothing.
	 */
	private void insertCommentView(String resp){ 
		if(Utils.isNullOrEmpty(resp)){
			return;
		} 
		commentListBoxView.setVisibility(View.VISIBLE);
		
		try { 
			JSONArray data = new JSONArray(resp);
    		CommunityCommentItemAdapter commentListAdapter = new CommunityCommentItemAdapter(context, activityListener, data); 
    		ArrayList<View> commentListView = commentListAdapter.getViews();
    		
    		if(commentListView != null && commentListView.size() > 0){
	    		commentListBoxView.addView(commentListView.get(0), 0); 
			}
		} catch (Exception e) {  
		} 
	}
	
	/**
	 * The request carries only the item id; the icon, label and itemFavCount are set from the
	 * reply in addItemToFavHandler.
	 */
	private void favItem() { 
		new Thread() {
			@Override
			public void run() { 
		  		Map<String, Object> map = new HashMap();
		  		map.put("item_id", ""+itemId);
		  		
		  		RequestWS requestWS = new RequestWS();
		  		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite");
				
				Message msg = new Message();
				MsgWrapper.wrap(strResp, msg);
				addItemToFavHandler.sendMessage(msg);
			}
		}.start();

	}
	
	/**
	 * As with faving, the displayed like state and count come only from the reply handled by
	 * likeItemHandler.
	 */
	private void likeItem() { 
		new Thread() {
			@Override
			public void run() { 
		  		Map<String, Object> map = new HashMap();
		  		map.put("item_id", ""+itemId);
		  		
		  		RequestWS requestWS = new RequestWS();
		  		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/like");
				
				Message msg = new Message();
				MsgWrapper.wrap(strResp, msg);
				likeItemHandler.sendMessage(msg);
			}
		}.start();

	}

	// 提交评论内容  
	public void submitComment() {    		
		// The trimmed input must have at least 2 characters; shorter or empty input shows a toast
		// and nothing is sent.
		final String commentInp = replyInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(commentInp) || commentInp.length() < 2) {
			Toast.makeText(context, "评论内容最少2个字符", Toast.LENGTH_LONG).show(); 
			return;
		}
		// The reply dialog closes before the request is sent; commentHandler clears the input once
		// the comment posts.
		hideReplyDialog();
		
		try {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare(); 
			  		Map<String, Object> map = new HashMap();
			  		map.put("item_id", ""+itemId);
			  		map.put("detail", ""+commentInp); 
			  		
			  		RequestWS requestWS = new RequestWS();
			  		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/addtweetreply");
					
					Message msg = new Message();
					MsgWrapper.wrap(strResp, msg);
					commentHandler.sendMessage(msg);
					
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}.start();
		   
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	 

	/**
	 * Sends the id in commentToDel as "rid" and closes the confirm dialog; the row itself is
	 * removed only after a successful reply in delCommentHandler.
	 */
	public void delComment() { 
		try {
			new Thread() {
				@Override
				public void run() {
			  		Map<String, Object> map = new HashMap();
			  		map.put("rid", ""+commentToDel);
			  		
			  		RequestWS requestWS = new RequestWS();
			  		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/removetweetreply");
					
					Message msg = new Message();
					MsgWrapper.wrap(strResp, msg);
					delCommentHandler.sendMessage(msg);
				}
			}.start();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		delConfirmDialogView.cancel();
	}	 
	
	/**
	 * The confirm dialog is created once and reused; both of its buttons route through
	 * activityListener's delCancel and delConfirm branches.
	 */
	private void popupConfirmDialog() {
		LayoutInflater mInflater = LayoutInflater.from(context);
        View popupView = mInflater.inflate(R.layout.confirm_del, null);
    	if(delConfirmDialogView == null){
			delConfirmDialogView = new CommonDialog(context, popupView);
    	}
		
		TextView cancelBtnView = (TextView)delConfirmDialogView.findViewById(R.id.delCancel);
		cancelBtnView.setOnClickListener(activityListener);
		
		TextView okBtnView = (TextView)delConfirmDialogView.findViewById(R.id.delConfirm);
		okBtnView.setOnClickListener(activityListener);
		 
		delConfirmDialogView.show();
	}	  
	
	/**
	 * Advances the offset by one page before fetching, so the first tap asks for the second page.
	 */
	public void moreComments() { 
		commentStart+=LesConst.TOP_15;
		
		// When the new offset reaches the known total no request is sent and the link is hidden.
		if(commentStart >= itemCommentCount){
        	moreCommentsView.setVisibility(View.GONE);
        	return;
		}
		
		try {
			new Thread() {
				@Override
				public void run() {
			  		Map<String, Object> map = new HashMap();
			  		map.put("item_id", ""+itemId);
			  		map.put("s", ""+commentStart); 
			  		map.put("l", ""+LesConst.TOP_15); 
			  		
			  		RequestWS requestWS = new RequestWS();
			  		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/tweetreplies");
					
					Message msg = new Message();
					MsgWrapper.wrap(strResp, msg);
					moreCommentsHandler.sendMessage(msg);
				}
			}.start();
		
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}	 
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}	 

	@Override
	protected void onResume() {		
		super.onResume();
	}	 

	@Override
	protected void onPause() {		
		super.onPause();
	} 

	/**
	 * Top items come under the "rl" key; each row is added to the ViewFlipper, which then starts
	 * cycling through them.
	 */
	private void parseAppPromotions(Bundle data){
		String promotionsText = data.getString("rl");
		if(!Utils.isNullOrEmpty(promotionsText)){ 
			resultsBox4TopView.setVisibility(View.VISIBLE);
			
			try { 

				JSONArray carouselItems = new JSONArray(promotionsText); 
				
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, 
						rootActivityListener, carouselItems, false, true);
				adapter.addViews();
				List<View> views = adapter.getItems();
				
				if(views != null && views.size() > 0){
					for(int i=0; i<views.size(); i++){
						View thumbView = views.get(i); 
						resultsBox4TopView.addView(thumbView);
					}
				} 
				
		    	resultsBox4TopView.startFlipping();
		    	
			} catch (Exception e) { 
				e.printStackTrace();
			}
			 
		} 
	}
	
	/**
	 * Reports this item with type "story" and the chosen option's text as detail; the reply goes
	 * to postReportDataHandler.
	 */
	private void submitReportData(String text) { 
		new Thread() {
			@Override
			public void run() { 
				Looper.prepare();

				Map<String, Object> map = new HashMap();
				map.put("item_id", ""+itemId);
				map.put("type", "story");
				map.put("detail", ""+text); 

				String strResp = new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");

				Message msg = new Message();
				MsgWrapper.wrap(strResp, msg);
				postReportDataHandler.sendMessage(msg);
				
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

	/**
	 * Sends the poster id to the follow service; followPosterHandler sets the button from the
	 * reply's "followed" flag.
	 */
	public void followPoster() { 
		new Thread() {
			@Override
			public void run() { 
		  		Map<String, Object> map = new HashMap();
		  		map.put("user_id", ""+posterId);
		  		
		  		RequestWS requestWS = new RequestWS();
		  		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
				
				Message msg = new Message();
				MsgWrapper.wrap(strResp, msg);
				followPosterHandler.sendMessage(msg);
			}
		}.start();

	}
	
    /**
     * replyInpView and postReplyView are assigned only when the reply dialog is first built, so
     * submitComment and commentHandler need popupReplyDialog to have run once.
     */
    ActivityBase.TransparentDialog replyDialogView;
    EditText replyInpView;
	TextView postReplyView;
	private void hideReplyDialog() {
		if(replyDialogView != null){
	        replyDialogView.cancel();
		}
	} 
	
	/**
	 * The dialog and its views are built on the first call and reused after; a later call
	 * dismisses the showing dialog and shows it again with the focus on the input.
	 */
	private void popupReplyDialog() {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View popupView = mInflater.inflate(R.layout.popup_reply_box, null);
        
        if(replyDialogView == null){
        	replyDialogView = new ActivityBase.TransparentDialog(context, popupView);
            replyInpView = (EditText) popupView.findViewById(R.id.replyInp);
    		postReplyView = (TextView) popupView.findViewById(R.id.postReply);
    		postReplyView.setOnClickListener(activityListener);
        }
        else{
        	replyDialogView.dismiss();
        }
		
        replyInpView.requestFocus(); 
        
        // The post button is greyed and not clickable while the text is empty, and styled as a
        // primary button and clickable otherwise.
        replyInpView.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				temp = s;
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){

			}

			public void afterTextChanged(Editable s){
				if(temp.length() <= 0){
					postReplyView.setBackgroundResource(R.drawable.border_white_radius);
					postReplyView.setTextColor(getResources().getColor(R.color.grey));
					postReplyView.setClickable(false);
				}
				else{
					postReplyView.setBackgroundResource(R.drawable.border_primary_btn_radius);
					postReplyView.setTextColor(getResources().getColor(R.color.black));
					postReplyView.setClickable(true);
				} 
			}
		});

        replyDialogView.getWindow().setWindowAnimations(R.style.share_animation); 
        replyDialogView.show();
      
	}  	
	
	/**
	 * Shows the apply count and its box only when above 0; a count of 0 leaves the box in whatever
	 * state it had.
	 */
	private void resetMatchCountViews(){
		Utils.parseTradeTypeApplyText(context, tradeType);
		if(matchCount > 0){
	        itemApplyCountView.setText(matchCount+" "+context.getString(R.string.apply_text_format));
	        applyStatsBoxView.setVisibility(View.VISIBLE);
			
		}		
	}
	
	String applyItems = null;
	String postItems = null; 
	/**
	 * Joins the picked entries into space-separated strings: the user's skills by "title" into
	 * applyItems, the item's skills by "name" into postItems, so picks "Guitar" and "Piano" give
	 * "Guitar Piano".
	 */
	private void resetApplyData() {
		JSONArray taggedItems = null;
		if(myOutboundSkills != null && myOutboundSkills.length() > 0){
			taggedItems = myOutboundSkills;
			
			StringBuffer data = new StringBuffer();
			for(int j=0; j<taggedItems.length(); j++){
				try {
					JSONObject jsonData = taggedItems.getJSONObject(j);
					if(jsonData.has("pick") && Utils.toIntValue(jsonData.get("pick")) == 1){
						data.append(" ").append(jsonData.get("title"));
					}
				} catch (Exception e) {
				}
			}
			// A string is rebuilt only when its array is non-empty, so an empty or null array
			// leaves the previous value in place.
			applyItems = data.toString().trim();
		}
		if(itemOutboundSkills != null && itemOutboundSkills.length() > 0){
			taggedItems = itemOutboundSkills;
			
			StringBuffer data = new StringBuffer();
			for(int j=0; j<taggedItems.length(); j++){
				try {
					JSONObject jsonData = taggedItems.getJSONObject(j);
					if(jsonData.has("pick") && Utils.toIntValue(jsonData.get("pick")) == 1){
						data.append(" ").append(jsonData.get("name"));
					}
				} catch (Exception e) {
				}
			}
			postItems = data.toString().trim();
		}
	}	
	
	public Dialog progressDialog;		
	Bundle postData = null;
	String matchId = null;
	/**
	 * Posts an apply with fixed values, quantity "1" and empty note and price_plus, on a worker
	 * thread, and shows a progress dialog that applyHandler closes.
	 */
	private void apply(){
		postData = new Bundle();
		postData.putString("note", "");
		postData.putString("quantity", "1");
		postData.putString("price_plus", "");

		new Thread() {
	        public void run() {
	        	Message msg = new Message();
	            pushData(msg);
	            applyHandler.sendMessage(msg);
	        }
	    }.start();

		progressDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_POSTING1));
		progressDialog.show();
	}
	/**
	 * Sends the item id, the fixed values from postData and the picked tags; applyItems and
	 * postItems must already hold text, which the picker's apply button checks.
	 */
	private void pushData(Message msg) {
		Map<String, Object> map = new HashMap();
		map.put("tweet_id", itemId+"");
		map.put("quantity", postData.getString("quantity"));
		map.put("price_plus", postData.getString("price_plus"));
		map.put("note", postData.getString("note"));
		map.put("apply_items", applyItems);
		map.put("post_items", postItems);
		 
		map.put("item_type", AppConst.APP_ID);

		try { 
	  		RequestWS requestWS = new RequestWS();
	  		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/apply");
			MsgWrapper.wrap(strResp, msg);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}	
	
	ActivityBase.TransparentDialog taggingWindow = null;
	TagColAdapter itemOutboundAdapter = null;
	TagColAdapter myOutboundAdapter = null;
	/**
	 * The profile is fetched in the background while the window opens; respProfileHandler only
	 * stores the arrays, so fresh profile skills appear in the grid on the next fillTagsDataSet,
	 * for example after the next tag tap.
	 */
	private void popTagsPicker() { 
		new PullProfileThread().start();
		
		popupTaggingWindow();
	}
	class PullProfileThread extends Thread {  
		@Override
		public void run() { 
			Message msg = new Message();
     		pullProfileData(msg);

			respProfileHandler.sendMessage(msg);
		}
	}    
	/**
	 * The window and its button listeners are built once; the apply button needs both applyItems
	 * and postItems non-empty and then posts, or shows the posted notice when matchId is already
	 * set.
	 */
	private void popupTaggingWindow() { 
        LayoutInflater mInflater = LayoutInflater.from(context);
        View popupView = mInflater.inflate(R.layout.common_apply_tagging_view, null);
        
        if(taggingWindow == null){
        	taggingWindow = new ActivityBase.TransparentDialog(context, popupView);
        	
			TextView cancelBtnView = (TextView) popupView.findViewById(R.id.cancelPopup);
			cancelBtnView.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {   
					taggingWindow.dismiss();
				} 
			});
			
			TextView talkNowBtnView = (TextView) popupView.findViewById(R.id.talkNow);
			talkNowBtnView.setOnClickListener(activityListener);
			
			TextView applyBtnView = (TextView) popupView.findViewById(R.id.applyPopup);
			applyBtnView.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {  
					if(Utils.isNullOrEmpty(applyItems)){
						Toast.makeText(context, getResources().getString(R.string.add_match_tag_empty_tip1), Toast.LENGTH_SHORT).show();  
						return;
					}
					if(Utils.isNullOrEmpty(postItems)){
						Toast.makeText(context, getResources().getString(R.string.add_match_tag_empty_tip2), Toast.LENGTH_SHORT).show();  
						return;
					}  
					taggingWindow.dismiss();
					
		        	if(AppConst.userState.isLoggedIn()){
		        		if(matchId != null){
				    		popupConfirmWindow(getString(R.string.apply_posted));
		        		}
		        		else{
				    		apply();
		        		}
		        	}
		        	else{
		        		popupLoginWindow(null);
		        	}
				} 
			});
        }
        else{
        	taggingWindow.dismiss();
        }
		
        fillTagsDataSet();
        taggingWindow.getWindow().setWindowAnimations(R.style.share_animation); 
        taggingWindow.show();
      
	}  	

	/**
	 * Rebuilds both grid adapters from the current arrays on every call and ends with
	 * resetApplyData, so applyItems and postItems always match the picks on screen; taggingWindow
	 * must already exist.
	 */
	private void fillTagsDataSet(){
		GridView itemOutboundItemsBoxView = (GridView)taggingWindow.findViewById(R.id.itemOutboundItemsBox);  
		LinearLayout noItemOutboundTagSection = (LinearLayout)taggingWindow.findViewById(R.id.noItemOutboundTagSection);
		if(itemOutboundSkills == null || itemOutboundSkills.length() == 0){
			noItemOutboundTagSection.setVisibility(View.VISIBLE);
			itemOutboundItemsBoxView.setVisibility(View.GONE);
		}
		else{
			noItemOutboundTagSection.setVisibility(View.GONE);
			itemOutboundItemsBoxView.setVisibility(View.VISIBLE);
		}
		itemOutboundAdapter = new TagColAdapter(context, 
				R.layout.tag_item_picker, itemOutboundSkills, activityListener, false, true); 
		itemOutboundItemsBoxView.setAdapter(itemOutboundAdapter);
		itemOutboundItemsBoxView.setOnItemClickListener(itemOutboundPickerListener);
		
		GridView myOutboundItemsBoxView = (GridView)taggingWindow.findViewById(R.id.myOutboundItemsBox);  
		LinearLayout noMyOutboundTagSection = (LinearLayout)taggingWindow.findViewById(R.id.noMyOutboundTagSection);
		if(myOutboundSkills == null || myOutboundSkills.length() == 0){ 
			noMyOutboundTagSection.setVisibility(View.VISIBLE);
			myOutboundItemsBoxView.setVisibility(View.GONE);
		}
		else{
			noMyOutboundTagSection.setVisibility(View.GONE);
			myOutboundItemsBoxView.setVisibility(View.VISIBLE);
		}
		myOutboundAdapter = new TagColAdapter(context, 
				R.layout.tag_item_picker, myOutboundSkills, activityListener, false, true); 
		myOutboundItemsBoxView.setAdapter(myOutboundAdapter);  
		myOutboundItemsBoxView.setOnItemClickListener(myOutboundPickerListener);
		
		resetApplyData();
	}
	/**
	 * Toggles "pick" on the item's skills: every entry whose name matches the tapped one flips
	 * from 1 to 0, or to 1 when absent or any other value; the array is rebuilt and the grids
	 * refreshed.
	 */
	private AdapterView.OnItemClickListener itemOutboundPickerListener = new AdapterView.OnItemClickListener() { 
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        	if(taggingWindow != null){
        		try {
					TagListHolder holder = (TagListHolder)view.getTag();
					JSONObject itemObj = holder.itemObj;
					String itemName = itemObj.getString("name");  

	        		JSONArray data = new JSONArray(); 
	        		JSONArray outboundItems = itemOutboundSkills;
					if (outboundItems != null && outboundItems.length() > 0) {
	        			for(int j=0; j<outboundItems.length(); j++){
							JSONObject jsonData = outboundItems.getJSONObject(j);
	        				String jsonItemName = jsonData.getString("name");
	        				if(itemName.equals(jsonItemName)){
		        				if(jsonData.has("pick") && Utils.toIntValue(jsonData.get("pick")) == 1){
		        					jsonData.put("pick", 0);
		        				}
		        				else{
		        					jsonData.put("pick", 1);
		        				}
	        				}
	        				data.put(jsonData);
	        			}
					}
					else{
						// With no entries, the tapped object itself becomes the only entry and is
						// marked picked.
						itemObj.put("name", itemName);
						itemObj.put("pick", 1);
						data.put(itemObj);
					}
	        		
	        		itemOutboundSkills = data; 
	        		fillTagsDataSet();
        		} catch (Exception e) {
        			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
        	} 			 
		} 
	};
	
	/**
	 * Same toggling as the item picker, applied to the user's own skills in myOutboundSkills.
	 */
	private AdapterView.OnItemClickListener myOutboundPickerListener = new AdapterView.OnItemClickListener() { 
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        	if(taggingWindow != null){
        		try {
					TagListHolder holder = (TagListHolder)view.getTag();
					JSONObject itemObj = holder.itemObj;
					String itemName = itemObj.getString("name");  

	        		JSONArray data = new JSONArray(); 
	        		JSONArray outboundItems = myOutboundSkills;
					if (outboundItems != null && outboundItems.length() > 0) {
	        			for(int j=0; j<outboundItems.length(); j++){
							JSONObject jsonData = outboundItems.getJSONObject(j);
	        				String jsonItemName = jsonData.getString("name");
	        				if(itemName.equals(jsonItemName)){
		        				if(jsonData.has("pick") && Utils.toIntValue(jsonData.get("pick")) == 1){
		        					jsonData.put("pick", 0);
		        				}
		        				else{
		        					jsonData.put("pick", 1);
		        				}
	        				}
	        				data.put(jsonData);
	        			}
					}
					else{
						itemObj.put("name", itemName);
						itemObj.put("pick", 1);
						data.put(itemObj);
					}
	        		
	        		myOutboundSkills = data; 
	        		fillTagsDataSet();
        		} catch (Exception e) {
        			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
        	} 			 
		} 
	};
	
	/**
	 * The previous login time is read and the current time saved before the request, so the saved
	 * time moves forward even when the request fails; the previous time is sent only when one
	 * exists.
	 */
	private void pullProfileData(Message msg) {  
		try { 
	  		String last_login = Utils.readFile("last_login.skill.ini"); 
			Utils.saveFile("last_login.skill.ini", Utils.getCurrentTime());
			
      		Map<String, Object> map = new HashMap();
      		if(!Utils.isNullOrEmpty(last_login)){
          		map.put("last_login", last_login);
      		}
      		
      		RequestWS requestWS = new RequestWS();
      		String strResp = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile"); 
			
			MsgWrapper.wrap(strResp, msg);
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}    
	
	/**
	 * Keeps the profile and its two skill arrays; getJSONArray throws on a missing key, leaving
	 * the arrays read so far and printing the exception.
	 */
	private void displayUserInfo(String resp){
		try {
			profileInfo = new JSONObject(resp);
			myOutboundSkills = profileInfo.getJSONArray("outbound_skills");
			myInboundSkills = profileInfo.getJSONArray("inbound_skills");  
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
    /**
     * Handles swipes and taps on the photo slides; swipes move pos one slide at a time within the
     * slide count, and taps open the video or photo gallery.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {   
    	
        @Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// With one slide or none, swipes are not handled.
        	if(coverPhotosCount <= 1){
        		return false;
        	}
        	
            try {
                // A swipe to the left moves to the next slide and a swipe to the right to the
                // previous; with four slides and pos 3 a left swipe shows the LAST_PHOTO toast and
                // stays put.
                if (e1.getX() > e2.getX()) {// go to next
                	if(pos >= coverPhotosCount-1){//last
						Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
			            return false;
                	}
                	else{
                		pos++;
	                	itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
	                	itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
	                	itemPhotosFlipperView.setDisplayedChild(pos);
	                	setPhotoCounter();
                	} 
                	return true;
                } 
                if (e1.getX() < e2.getX()) {//go to prev
                	if(pos <= 0){//first
						Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
			            return false;
                	} 
                	else{
                		pos--;
	                	itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
	                	itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
	                	itemPhotosFlipperView.setDisplayedChild(pos);
	                	setPhotoCounter();
                	}                    
                	return true;
                }
            } catch (Exception e) { 
            }
            return false;
        }
 
        /**
         * Opens the gallery for the tapped slide; with a video present slide 0 is the video and
         * photo indices are one lower, so with a video and three photos pos 2 opens the photo
         * gallery at start 1.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) { 
        	if(coverPhotosCount <= 0){
        		return false;
        	}
        	int startIndex = pos;
        	if(startIndex == 0 && !Utils.isNullOrEmpty(itemVideoUrl)){
        		Bundle bundle = new Bundle();
                bundle.putString("video_url", itemVideoUrl); 
    			Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
    			intent.putExtras(bundle);  
    			startActivity(intent);
        	}
        	else{
        		if(!Utils.isNullOrEmpty(itemVideoUrl) && startIndex > 0){
        			startIndex -= 1; 
        		}
        		Bundle bundle = new Bundle();
		    	bundle.putString("item_id", ""+itemId);
		    	bundle.putString("start", ""+startIndex);
				Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
				intent.putExtras(bundle);  
				startActivity(intent);
        	}
            return false;
        }
 
        @Override
        public void onLongPress(MotionEvent e) {

        }
 
        @Override
        public void onShowPress(MotionEvent e) {

        }
 
 
    }
	/**
	 * Once a slide exists, touches whose raw screen Y lies between 200 and 500 go only to the
	 * gesture detector and never reach the views in that band; all other touches follow normal
	 * dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getRawY();
		if(hasTopSlide){
			if(200<y && y<500){
				return gDetector.onTouchEvent(ev);
			} 
		}		
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * Touches that no view consumed also reach the gesture detector.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        return gDetector.onTouchEvent(event);
    }

	/**
	 * Keeps the item text's WebView from navigating: link taps open WebPageActivity, and after
	 * each page load every image gets a click handler that calls the "imagelistener" bridge.
	 */
	class WebViewClientMonitor extends WebViewClient{
		private WebView view;
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			Bundle bundle = new Bundle(); 
			// URLs containing "/redir" lose the WEBSITE_ROOT + "redir?url=" prefix and the
			// remainder goes through Utils.decodeUTF8; Utils.filterHttp is applied to every URL
			// before it is passed on.
			url = url.indexOf("/redir")!=-1 ? Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT+"redir?url=", "")) : url;
	    	bundle.putString("url", Utils.filterHttp(url));  
			Intent intent = new Intent(context, WebPageActivity.class);
			intent.putExtras(bundle); 
			TweetActivity.this.startActivity(intent); 
			// Returning true stops the WebView from loading the URL itself.
			return true;
		}
		
		@Override
	    public void onPageFinished(WebView view, String url) { 
	        super.onPageFinished(view, url);
	        addImageClickListener();
	    }
		
	    @Override  
	    public void onPageStarted(WebView view, String url, Bitmap favicon) { 
	    	// The WebView is kept so addImageClickListener, which runs from onPageFinished, has
	    	// one to run its script in.
	    	this.view=view;
	    	// JavaScript is switched on before the page finishes loading. addImageClickListener
	    	// depends on it.
	    	view.getSettings().setJavaScriptEnabled(true);// 允许js代码
	        super.onPageStarted(view, url, favicon); 
	    }  
	    
	    @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		} 
  
	    public void onSelectionStart(WebView view) { 
		} 
	   
	    /**
	     * Runs a script that sets an onclick on every img element in the page, passing the image's
	     * src to openImage on the object added as "imagelistener".
	     */
	    private void addImageClickListener() { 
	        this.view.loadUrl("javascript:(function(){"  
	                + "var objs = document.getElementsByTagName(\"img\"); "  
	                + "for(var i=0;i<objs.length;i++) " 
	                + " {"  
	                + "    objs[i].onclick=function() " 
	                + "     {"  
	                + "          window.imagelistener.openImage(this.src);"
	                + "      }" 
	                + "  }" 
	                + "})()");  
	    }
	}
	
	/**
	 * An Html.ImageGetter that returns null at once and fetches the image in the background; a
	 * fetched drawable is handed to shareTo, not to the TextView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;  
		TextView textView;
		
		public URLImageGetter(Context context,TextView textView){
			this.context = context;
			this.textView = textView;
		}

		public Drawable getDrawable(String source) { 
			new ImageGetterAsyncTask().execute(source);
			 
			return null;
		}
		
		/**
		 * Bounds as wide as the default display with a 4:3 height: a 1080-pixel-wide display gives
		 * 1080 by 810.
		 */
		public Rect getDefaultImageBounds(Context cxt) {
			int maxWidth = ((Activity)cxt).getWindowManager().getDefaultDisplay().getWidth();
			int maxHeight = maxWidth * 3 / 4;
			return new Rect(0, 0, maxWidth, maxHeight);
		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				if(result != null){
	    			 shareTo(result); 
				}
			}

			@Override
			protected Drawable doInBackground(String... params) { 
				return fetchDrawable(params[0]); 
			}
			
			/**
			 * Downloads the image, converts it to a bitmap, passes it through maxZoom and wraps it
			 * again; any failure in these steps returns null and onPostExecute then does nothing.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				try {
					URL url = new URL(urlString);
					// The stream is closed by try-with-resources once the drawable has been
					// decoded.
					try (InputStream in = url.openStream()) {
						drawable = Drawable.createFromResourceStream(context.getResources(), null, in, "", null);
					}
					
					
					Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);  
					
					maxZoom(bitmap);
				    drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}
					
			    Rect bounds = getDefaultImageBounds(context);
				int maxWidth = bounds.width();
				int maxHeight = bounds.height();
				
				// The larger of the two ratios sets the scale so the image fits inside the default
				// bounds: a 2160 by 900 image in 1080 by 810 gives ratios 2 and about 1.11, so
				// bounds become 1080 by 450.
				double r1 = (double) drawable.getIntrinsicWidth() / maxWidth;
				double r2 = (double) drawable.getIntrinsicHeight() / maxHeight;
				double ratio = r1 > r2 ? r1 : r2;
				// The ratio is clamped to 1, so images smaller than the bounds keep their own size
				// and are never enlarged.
				if (ratio < 1) {
					ratio = 1;
				}
				drawable.setBounds(0, 0, (int)((double) drawable.getIntrinsicWidth() / ratio), 
					(int)((double) drawable.getIntrinsicHeight() / ratio));
				return drawable;
			}
		}
	}
}
