/*
 * Shows another user's profile: a header with their details and counts sits above a list of their
 * proof entries, with actions to follow, message, block, report, favorite and like. onCreate binds
 * the header views and starts a worker thread that posts the user id to the users/item endpoint.
 * That thread hands the wrapped reply to respHandler, which fills the header and the list through
 * displayUserInfo and fillInitialResults. Follow, block, favorite and like requests each run on
 * their own thread and report back through a matching handler, which updates the views or the
 * adapter's item array. One shared click listener dispatches taps on header, dialog and row views
 * by id; most actions require a logged-in user, and blocking and viewing blockers also require
 * membership.
 */
package com.xyz.skill.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.ValueStuffProofAdapter;
import com.xyz.adapter.ValueStuffProofFileAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.FlagActivity;
import com.xyz.skill.LoginActivity;
import com.xyz.skill.R;
import com.xyz.skill.base.ListActivityBase;
import com.xyz.skill.product.ItemVideoGalleryActivity;
import com.xyz.skill.profile.MyInteractionItemActivity;
import com.xyz.skill.profile.OpenMembershipActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * resultListBoxView and listViewView are assigned in onCreate but not declared here, so they are
 * inherited from ListActivityBase, which also supplies TransparentDialog. The scroll callbacks at
 * the end have empty bodies.
 */
public class UserHomeActivity extends ListActivityBase
implements AbsListView.OnScrollListener {
	/**
	 * The activity is kept in a field so that anonymous listeners, handlers and worker threads can
	 * pass it to Toast, Intent, Glide and RequestWS.
	 */
	private final Context context = this;

	/**
	 * Read from the "user_id" extra in onCreate and sent as the id in every request and every
	 * launched screen that concerns the viewed user.
	 */
	private String userId;
	private String userName;
	/**
	 * Set to 1 when the server reports that the current user blocks this user. displayUserInfo and
	 * blockHandler both write it, and showOptDialog reads it to label the block row as Block or
	 * Unblock.
	 */
	private int blocked = 0;
	/**
	 * Taken from blocker_count, but its number is shown only when the current user is a member.
	 */
	private int blockerCount;
	private int itemCount = 0;
	private boolean hasMore = true;
	private boolean loading = false;

	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private int hasHeader = 0;

	private ImageView backBtnView;
	private RelativeLayout settingsBtnBoxView;
	private TextView pageTitleView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private View loadMoreView;

	private View headerView;
	private ImageView userPhotoView;
	private ImageView memberIconView;
	private TextView pointsView;
	private TextView levelView;
	private TextView userLocView;
	private TextView followBtnView;
	private TextView msgBtnView;
	private ImageView reportBtnView;
	private TextView userNameView;
	private TextView userDescView;
	private TextView soldCountView;
	private TextView followerCountView;
	private TextView followCountView;
	private TextView blockerCountView;
	private TextView filteredTipView;
	private LinearLayout joinMemberBoxView;
	private TextView joinMemberBtnView;
	private TextView valueStuffBoxHeaderView;
	private TextView tweetListBoxHeaderView;
	private TextView productListBoxHeaderView;
	private LinearLayout tabBoxEmptyView;
	private TransparentDialog detailsDialogView;
	/**
	 * Membership of the viewed user, not the current one; a value of 1 makes the member icon
	 * visible. AppConst.userState.getIsMember() is the separate check for the current user.
	 */
	private int isUserMember;

	/**
	 * Avatar URL taken from avatar_raw and loaded into the header photo with Glide.
	 */
	String userPhoto = null;
	/**
	 * Starts as an empty array, so the adapter always gets a non-null array. It is replaced only
	 * when the reply carries a proofs string that parses.
	 */
	JSONArray proofsArr = new JSONArray();

	/**
	 * Stays null until fillInitialResults runs. updateFavData and updateLikeData read its item
	 * array and replace it.
	 */
	ValueStuffProofAdapter adapter = null;

	/**
	 * Worker threads never touch views. They send a Message filled by MsgWrapper.wrap to one of
	 * these handlers; what is compared with LesConst.YES, and the data bundle carries the reply
	 * fields.
	 */
	private Handler respHandler;
	private Handler followHandler;
	private Handler blockHandler;
	private Handler favItemHandler;
	private Handler likeItemHandler;

	//click listener
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			Bundle bundle;
			Intent intent;			

			if (R.id.backBtn == v.getId()) {
				back();					
			} 
			// msg
			else if (  R.id.msgBtn == v.getId() ) {
				// Messaging needs a login. The viewed user's id is then tested against the current
				// user's black list and then against the blockers list, and the first match shows
				// its toast and stops before MyInteractionItemActivity opens.
				if ( AppConst.userState.isLoggedIn() ) {
					if ( Utils.containsItems(AppConst.userState.getBlackList(), ""+userId, ",")) {
						Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
						return;
					}
					if ( Utils.containsItems(AppConst.userState.getBlockers(), ""+userId, ",")) {
						Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
						return;
					}
												
					bundle = new Bundle();					
					bundle.putString("user_id", userId);		
					intent = new Intent(context, MyInteractionItemActivity.class);		
					intent.putExtras(bundle);
					startActivity(intent);	
				} else {
					popupLoginWindow(null);
				}
			} 
			// settings
			else if ( R.id.settingsBtnBox == v.getId() ) {
				if ( AppConst.userState.isLoggedIn() ) {	
					showOptDialog();
				} else {
					popupLoginWindow(null);
				}
			} 
			// block
			else if ( R.id.blockItemBox == v.getId() ) {
				// This id belongs to a row in the options dialog, so the dialog is dismissed
				// before any outcome.
				hideOptDialog();					
				if ( AppConst.userState.isLoggedIn() ) {	
					// The string id is converted with Utils.toLongValue to compare it with the
					// current user's numeric id. Blocking yourself is rejected before membership
					// is checked.
					if ( AppConst.userState.getUserId() == Utils.toLongValue(userId) ) {
						Toast.makeText(context, getString(R.string.cannot_block_by_self), Toast.LENGTH_SHORT).show();
						return;
					} 
					
					// Only members reach blockItem; other logged-in users get the join-membership
					// prompt instead.
					if ( AppConst.userState.getIsMember() == 1 ) {
						blockItem();
					} else {
						//pop up join member dialog
						popupJoinMemberConfirmDialog(null);	
					}
				} else {
					popupLoginWindow(null);
				}
			} 
			// report
			else if ( R.id.reportBtn == v.getId() ) {
				if ( AppConst.userState.isLoggedIn() ) {	
					reportUser();
				} else {
					popupLoginWindow(null);
				}
			} 
			// follow
			else if ( R.id.followBtn == v.getId() ) {
				if ( AppConst.userState.isLoggedIn() ) {
					//check if user is blocked	
					if ( Utils.containsItems(AppConst.userState.getBlackList(), ""+userId, ",")) {
						Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
						return;
					}
					if ( Utils.containsItems(AppConst.userState.getBlockers(), ""+userId, ",")) {
						Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
						return;
					}
					
					followUser();
				} else {
					popupLoginWindow(null);
				}
			} 
			// user photo
			else if ( R.id.userPhoto == v.getId() ) {
				bundle = new Bundle();	
				bundle.putString("user_id", userId);
				intent = new Intent(context, UserPhotosGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			// join membership
			else if ( R.id.joinMemberBtn == v.getId() ) {
				if ( AppConst.userState.isLoggedIn() ) {	
					intent = new Intent(context, OpenMembershipActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}	
			// check other user
			else if ( R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId() ) {
				// Poster and adder views in list rows hold the target user's id in their tag, and
				// another instance of this screen opens for that user.
				String uid = v.getTag().toString();					
				bundle = new Bundle();	
				bundle.putString("user_id", uid);					
				intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);				
			}
			// fav item
			else if ( R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId() ) {
				if ( AppConst.userState.isLoggedIn() ) {					
					// The tag encodes both state and product id: an "on" or "off" prefix followed
					// by the id, so "on42" gives pid "42".
					String favTag = v.getTag().toString();
					String pid = favTag.replace("on", "");
					pid = pid.replace("off", "");

					//change icon and count on ui
					TextView favsCountView = (TextView)((LinearLayout)v.getParent()).findViewById( R.id.favsCount );
					if ( null ==  favsCountView ) {
						favsCountView = (TextView)((LinearLayout)v.getParent()).findViewById( R.id.favsCount0 );
					}
					if ( null ==  favsCountView ) {
						favsCountView = (TextView)((LinearLayout)v.getParent()).findViewById( R.id.favsCount1 );
					}

					// The UI changes before the server is told. Tag "on42" with count "5" becomes
					// count 4, icon wish_off and tag "off42"; tag "off42" with count "5" becomes
					// 6, wish_on and "on42".
					int favCnt = Utils.toIntValue(favsCountView.getText());	
					if (favTag.startsWith("on")) {
						favCnt--;
						favsCountView.setText(""+ favCnt);
						ImageView favView = (ImageView)v;
						favView.setImageResource(R.drawable.wish_off);
						favView.setTag("off"+pid);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favCnt++;
						favsCountView.setText(""+ favCnt);
						ImageView favView = (ImageView)v;
						favView.setImageResource(R.drawable.wish_on);
						favView.setTag("on"+pid);
						favsCountView.setTextColor(context.getResources().getColor(R.color.app_color));
					}					

					//update server
					favPro(pid);
				} else {					
					popupLoginWindow(null);
				}
			}			
			// go to product
			else if ( R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() ) {
				JSONObject proJson;
				try {
					// The row's tag is expected to be the product JSONObject. A null tag returns,
					// and a failed cast is swallowed, so the tap does nothing.
					proJson = (JSONObject)v.getTag();
					if (null == proJson) {
						return;
					}						
					goToProduct(proJson);	
				} catch (Exception e) {										
				}
			}	
			// top tweets
			else if ( R.id.tweetListBoxHeader == v.getId() ) {
				bundle = new Bundle();	
				bundle.putString("user_id", userId);
				intent = new Intent(context, TweetListActivity.class);
				intent.putExtras(bundle);					
				startActivity(intent);
			}
			// top products
			else if ( R.id.productListBoxHeader == v.getId() ) {					
				bundle = new Bundle();	
				bundle.putString("user_id", userId);
				intent = new Intent(context, ProductListActivity.class);
				intent.putExtras(bundle);					
				startActivity(intent);
			}
			// view details
			else if ( R.id.viewDetailsBtn == v.getId() ) {
				JSONObject proofJson;
				try {
					// The tag should be the proof JSONObject; a wrong tag type is caught and shows
					// the data_unloaded toast instead of the dialog.
					proofJson = (JSONObject)v.getTag();
					popupDetailsDialog(proofJson);
				} catch (Exception e) {
					Toast.makeText(
							context, 
							getString(R.string.data_unloaded), 
							Toast.LENGTH_SHORT)
							.show();
				}
			}	
			// view photo
			else if ( R.id.postPhoto == v.getId() ) {
				// The photo view's tag holds the image URL, which is handed to the full-screen
				// photo popup.
				String photoUrl = (String)v.getTag();
				popupScreenPhotoWindow(photoUrl);
			}	
			// view video
			else if ( R.id.videoItem == v.getId() ) {
				String videoUrl = (String)v.getTag();					
				bundle = new Bundle();	
				bundle.putString("video_url", videoUrl);
				intent = new Intent(context, ItemVideoGalleryActivity.class);
				intent.putExtras(bundle);					
				startActivity(intent);
			}
			// check proof list
			else if ( R.id.proofBtn == v.getId() ) {
				try {
					// The tag is a user JSONObject whose "id" opens ProofListActivity; a missing
					// id or a wrong tag is ignored.
					JSONObject userJson = (JSONObject)v.getTag();
					String uid = userJson.getString("id");					
					bundle = new Bundle();	
					bundle.putString("user_id", uid);					
					intent = new Intent(context, ProofListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);					
				} catch (Exception e) {
				}
			}
			// like item
			else if ( R.id.likeBtn == v.getId() ) {
				try {
					// The tag JSONObject's "id" is sent to the server. The reply comes back
					// through likeItemHandler, which updates the matching list item.
					JSONObject itemJson = (JSONObject)v.getTag();
					String itemId = itemJson.getString("id");	

					likeItem(itemId);						
				} catch (Exception e) {
				}
			}
			// fav item
			else if ( R.id.favBtn == v.getId() ) {
				try {
					// Same tag rule as the like button; the reply goes through favItemHandler to
					// updateFavData.
					JSONObject itemJson = (JSONObject)v.getTag();
					String itemId = itemJson.getString("id");	

					favItem(itemId);						
				} catch (Exception e) {
				}
			}
			//check block list
			else if ( R.id.blockerCount == v.getId() ) {
				// The blocker list opens only for logged-in members. Logged-in non-members are
				// sent to OpenMembershipActivity instead.
				if ( AppConst.userState.isLoggedIn() ) {	
					if ( AppConst.userState.getIsMember() == 1 ) {
						bundle = new Bundle();	
						bundle.putString("user_id", userId);
						intent = new Intent(context, BlockersActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);		
					} else {
						intent = new Intent(context, OpenMembershipActivity.class);
						startActivity(intent);
					}
				} else {
					popupLoginWindow(null);
				}
			}
			// refresh
			else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a fresh instance of this screen for the same user rather than
				// pulling again in place, and finishes this one.
				bundle = new Bundle();
				bundle.putString("user_id", userId);
				intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}	
	};	

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_user_home);

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			userId = bundle.getString("user_id");
		}		

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		settingsBtnBoxView = (RelativeLayout) findViewById(R.id.settingsBtnBox);   
		settingsBtnBoxView.setOnClickListener(activityListener);

		//list loading box
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);	
		refreshBtnView.setOnClickListener(activityListener);

		//result list
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		listViewView = getListView();

		//list header
		headerView = getLayoutInflater().inflate(R.layout.user_header, null);
		listViewView.addHeaderView(headerView);

		//display
		userPhotoView = (ImageView) headerView.findViewById(R.id.userPhoto);
		userPhotoView.setOnClickListener(activityListener);

		memberIconView = (ImageView) headerView.findViewById(R.id.memberIcon);
		pointsView = (TextView) headerView.findViewById(R.id.points);
		levelView = (TextView) headerView.findViewById(R.id.level);
		userLocView = (TextView) headerView.findViewById(R.id.userLoc);
		followBtnView = (TextView) headerView.findViewById(R.id.followBtn);
		followBtnView.setOnClickListener(activityListener);
		msgBtnView = (TextView) headerView.findViewById(R.id.msgBtn);  
		msgBtnView.setOnClickListener(activityListener);
		reportBtnView = (ImageView) headerView.findViewById(R.id.reportBtn);
		reportBtnView.setOnClickListener(activityListener);
		userNameView = (TextView) headerView.findViewById(R.id.userName);
		userDescView = (TextView) headerView.findViewById(R.id.userDesc);


		soldCountView = (TextView) headerView.findViewById(R.id.soldCount);
		followerCountView = (TextView) headerView.findViewById(R.id.followerCount);
		followCountView = (TextView) headerView.findViewById(R.id.followCount);
		blockerCountView = (TextView) headerView.findViewById(R.id.blockerCount);
		blockerCountView.setOnClickListener(activityListener);

		joinMemberBoxView = (LinearLayout) headerView.findViewById(R.id.joinMemberBox);
		filteredTipView = (TextView) headerView.findViewById(R.id.filteredTip);
		joinMemberBtnView = (TextView) headerView.findViewById(R.id.joinMemberBtn);
		joinMemberBtnView.setOnClickListener(activityListener);

		valueStuffBoxHeaderView = (TextView) headerView.findViewById(R.id.valueStuffBoxHeader);
		tweetListBoxHeaderView  = (TextView) headerView.findViewById(R.id.tweetListBoxHeader);
		productListBoxHeaderView  = (TextView) headerView.findViewById(R.id.productListBoxHeader);	

		tabBoxEmptyView = (LinearLayout) headerView.findViewById(R.id.tabBoxEmpty);



		//handler for pulling user data
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden first, whatever the outcome.
					dataLoadingBoxView.setVisibility(View.GONE);			

					int resp = msg.what;
					Bundle bundle = msg.getData();

					// Success with a non-empty user_info string fills the screen. Success with an
					// empty string shows the DATA_UNLOADED text in the load-failed box.
					if (resp == LesConst.YES) {
						String userInfo = bundle.getString("user_info");
						if (!Utils.isNullOrEmpty(userInfo)) {
							displayUserInfo(userInfo);						
						} else {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE); 
						}
					} else {
						// show error
						String err404 = msg.getData().getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(context, err404, Toast.LENGTH_SHORT).show();
							loadFailedTextView.setText(err404);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}
						String err500 = msg.getData().getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
							loadFailedTextView.setText(err500);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}			    	
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE); 			
					}							
				} catch (Exception e) {	    				
					// Any exception while handling the reply falls back to the same failed box
					// with DATA_UNLOADED.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE); 
				}
			}
		};

		//pull user info at start
		new PullThread().start();		




		// handler for follow up
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// success
					int resp = msg.what;

					Bundle bundle = msg.getData();
					if (resp == LesConst.YES) {
						// user follows or unfollows the user 
						int followed = Utils.toIntValue(bundle.getString("followed"), 0);
						String followerCount = bundle.getString("follower_count");	
						followerCountView.setText(followerCount);
						if (followed == 1) {
							followBtnView.setText(getResources().getString(R.string.lovedit));
							followBtnView.setBackgroundResource(R.drawable.border_white_radius);	
							followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
						} else {
							followBtnView.setText(getResources().getString(R.string.loveit));
							followBtnView.setBackgroundResource(R.drawable.border_app_color_radius);
							followBtnView.setTextColor(getResources().getColor(R.color.black));
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};



		// handler for fav item
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// success
					int resp = msg.what;

					Bundle bundle = msg.getData();
					if (resp == LesConst.YES) {
						// The bundle carries item_id and fav_count, which updateFavData writes
						// into the list.
						updateFavData(bundle);
					} else {
						Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// handler for like item
		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// success
					int resp = msg.what;

					Bundle bundle = msg.getData();
					if (resp == LesConst.YES) {
						// The bundle carries item_id, like_count and liked for updateLikeData.
						updateLikeData(bundle);
					} else {
						Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// handler for block/unblock user
		blockHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// success
					int resp = msg.what;

					Bundle bundle = msg.getData();
					if (resp == LesConst.YES) {
						// The new black list is stored in AppConst.userState, so the message and
						// follow checks in the click listener see the new state on the next tap.
						blocked = Utils.toIntValue(bundle.getString("blocked"));
						String blockerCount = bundle.getString("blocker_count");	
						String blackList = bundle.getString("black_list");
						AppConst.userState.setBlackList(blackList);
						
						// Non-members keep the members_view_only label that displayUserInfo set,
						// so the count is written only for members.
						if ( AppConst.userState.getIsMember() == 1 ) {
							blockerCountView.setText("" + blockerCount);
						}

						if (blocked == 1) {
							Toast.makeText(context, getResources().getString(R.string.blocked), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, getResources().getString(R.string.unblocked), Toast.LENGTH_SHORT).show();	
						}
					} else {		    		    	
						//not logged in
						String notLoggedIn = bundle.getString(LesConst.LOGGED_IN);
						// A LOGGED_IN entry means the session is missing, so LoginActivity opens
						// with a tip. This is checked before the 404 and 500 messages.
						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle bd = new Bundle();
							bd.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bd);
							startActivity(intent);
							return;
						}	

						// show error
						String err404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(context, err404, Toast.LENGTH_SHORT).show();
							return;
						}
						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs pullData off the main thread and passes the filled message to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {		
			// A looper is prepared for this thread and quitSafely is called before loop, so loop
			// returns at once and the thread ends after sending.
			Looper.prepare();	
			Message msg = new Message();			
			pullData(msg);
			respHandler.sendMessage(msg);
			Looper.myLooper().quitSafely();
			Looper.loop();
		}		
	}


	/**
	 *  pull user data from remote server
	 *  @param msg
	 */
	private void pullData(Message msg) {
		// Posts user_id to /users/item and lets MsgWrapper.wrap turn the reply into msg. If the
		// request throws, the stack trace is printed and PullThread still sends msg as it stands.
		try {
			Map<String, String> postParams = new HashMap<String, String>();	

			postParams.put("user_id", "" + userId);

			RequestWS reqObj = new RequestWS();

			String result = reqObj.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/users/item");    
			MsgWrapper.wrap(result, msg);			
		} catch (Exception e0) {
			e0.printStackTrace();		  
		}	
	}


	private void displayUserInfo(String userInfo) {
		try {
			// getString throws when a key is missing. Any missing required key ends the method
			// with a data_unloaded toast, and the fields already set stay on screen.
			JSONObject json = new JSONObject(userInfo);

			//user name
			userName = json.getString("name");
			userNameView.setText(userName);

			//points
			String points = "0";
			// points and level are optional and default to "0" and "Lv1".
			if (json.has("points")) {
				points = json.getString("points");
			}						
			pointsView.setText(points);

			//level
			String level = "Lv1";
			if (json.has("level")) {
				level = json.getString("level");
			}						
			levelView.setText(level);

			//photo	
			userPhoto = json.getString("avatar_raw");
			// An empty avatar shows the built-in icon. Glide errors are swallowed, leaving the
			// view as it was.
			if (!Utils.isNullOrEmpty(userPhoto)) {			
				try {
					Glide.with(context).load(userPhoto).into(userPhotoView);
				} catch (Exception e) {
				}
			} else {
				userPhotoView.setImageResource(R.drawable.icon_avatar);
			}  

			//user location	
			String userLoc = json.getString("location");	
			userLocView.setText(userLoc);	

			String userDesc = json.getString("story");	
			// The story view is made visible only for a non-empty story; otherwise it keeps its
			// layout visibility.
			if (!Utils.isNullOrEmpty(userDesc)) {		
				userDescView.setText(userDesc);
				userDescView.setVisibility(View.VISIBLE);
			}  

			//sold cnt
			String soldCount = json.getString("sold_count");
			soldCountView.setText(soldCount);

			//follower cnt
			String followerCount = json.getString("follower_count");
			followerCountView.setText(followerCount);

			//follow cnt
			String followCount = json.getString("follow_count");
			followCountView.setText(followCount);

			//product cnt
			String productCount = json.getString("product_count");	
			productListBoxHeaderView.setText(getString(R.string.product_item) + " " + productCount);
			productListBoxHeaderView.setOnClickListener(activityListener);

			//update arr
			String proofList = json.getString(AppConst.PROOFS);				
			// If the proofs string does not parse, proofsArr keeps its previous value, which is
			// the initial empty array on the first load.
			if (!Utils.isNullOrEmpty(proofList)) {
				try {
					proofsArr = new JSONArray(proofList);						
				} catch (Exception e1) {
				}
			}    

			// The empty-state box shows only when there are no proofs.
			if (proofsArr == null || proofsArr.length() == 0) {
				tabBoxEmptyView.setVisibility(View.VISIBLE);
			} else {
				tabBoxEmptyView.setVisibility(View.GONE);
			}        // fill first round data
			// The list is built before proof_count and tweet_count are read, so it fills even if
			// those keys are missing.
			fillInitialResults();

			//proof cnt	
			String proofCount = json.getString(AppConst.PROOF_COUNT);
			valueStuffBoxHeaderView.setText(getString(R.string.skill) + " " + proofCount);

			//tweet cnt
			String tweetCount = json.getString("tweet_count");				 
			tweetListBoxHeaderView.setText(getString(R.string.feed_title) + " " + tweetCount);
			tweetListBoxHeaderView.setOnClickListener(activityListener);

			productListBoxHeaderView.setOnClickListener(activityListener);

			//followed
			int followed = Utils.toIntValue(json.getString("followed"));
			// Only a value of 1 changes the button; otherwise it keeps the layout's follow style.
			if (followed == 1) {
				followBtnView.setText(getResources().getString(R.string.lovedit));
				followBtnView.setBackgroundResource(R.drawable.border_white_radius);	
				followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
			}

			//is member, check if show member icon
			isUserMember = Utils.toIntValue(json.getString("is_member"));
			if ( isUserMember == 1 ) {
				memberIconView.setVisibility(View.VISIBLE);	
			}

			//check if current user blocked user
			blockerCount = Utils.toIntValue(json.getString("blocker_count"));
			blocked = Utils.toIntValue(json.getString("blocked"));	

			if ( AppConst.userState.getIsMember() == 1 ) {
				blockerCountView.setText("" + blockerCount);
			} else {
				blockerCountView.setText(getString(R.string.members_view_only));
			}
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
		}
	}



	private void fillInitialResults() {
		try {
			// A new adapter is created on each call from proofsArr. activityListener goes to the
			// adapter so taps on row views reach the shared dispatcher.
			adapter = new ValueStuffProofAdapter(context, R.layout.value_stuff_proof, proofsArr, activityListener);
			setListAdapter(adapter);	

			adapter.notifyDataSetChanged();

			//scroll to the top
			listViewView.scrollTo(0, 0);
		} catch (Exception e0) {
			e0.printStackTrace();
		}
	}



	/**
	 * fav item
	 */
	private void favItem(String itemId) {
		// Posts item_id to /valuestuff/favitem on a worker thread and routes the wrapped reply to
		// favItemHandler.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> postParams = new HashMap<String, String>();	
				postParams.put("item_id", "" + itemId);
				RequestWS reqObj = new RequestWS();

				String result = reqObj.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/valuestuff/favitem");    
				Message msg = new Message();						
				MsgWrapper.wrap(result, msg);
				favItemHandler.sendMessage(msg);
			}
		}
		.start();	
	}


	/**
	 * like item
	 */
	@Override
	public void likeItem(String itemId) {
		// Overrides a base-class method. It posts item_id to /valuestuff/likeproof on a worker
		// thread and routes the wrapped reply to likeItemHandler.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> postParams = new HashMap<String, String>();	
				postParams.put("item_id", "" + itemId);
				RequestWS reqObj = new RequestWS();

				String result = reqObj.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/valuestuff/likeproof");    
				Message msg = new Message();						
				MsgWrapper.wrap(result, msg);
				likeItemHandler.sendMessage(msg);
			}
		}
		.start();	
	}



	/**
	 * update list view data after fav an item
	 * */
	private void updateFavData(Bundle bundle) {
		try {
			// The item array is rebuilt in the same order with the same objects, and only items
			// whose "id" equals the reply's item_id get the new count. A reply of item_id "7" with
			// fav_count "12" sets fav_count "12" on item 7, then the adapter redraws. An item
			// without "id" throws, so the array is left unchanged.
			int favCount = Utils.toIntValue(bundle.getString("fav_count"));			

			String itemId = bundle.getString("item_id");
			JSONArray arr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				String id = item.getString("id");
				if (id.equals(itemId)) {
					item.put("fav_count", "" + favCount);						
				}
				arr.put(item);
			}

			adapter.setItemArr(arr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	


	/**
	 * update list view data after like an item
	 * */
	private void updateLikeData(Bundle bundle) {
		try {
			// Works like updateFavData, but sets both like_count and liked on the matching item.
			int liked = Utils.toIntValue(bundle.getString("liked"));
			int likeCount = Utils.toIntValue(bundle.getString("like_count"));			

			String itemId = bundle.getString("item_id");
			JSONArray arr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				String id = item.getString("id");
				if (id.equals(itemId)) {
					item.put("like_count", "" + likeCount);	
					item.put("liked", "" + liked);
				}
				arr.put(item);
			}

			adapter.setItemArr(arr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	



	/**
	 * follow or unfollow this user
	 */
	public void followUser() {
		// The request toggles the follow; followHandler applies the server's returned state and
		// follower count.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> postParams = new HashMap<String, String>();	
				postParams.put("user_id", "" + userId);
				RequestWS reqObj = new RequestWS();

				String result = reqObj.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");    
				Message msg = new Message();						
				MsgWrapper.wrap(result, msg);
				followHandler.sendMessage(msg);								  
			} 	  
		}
		.start();	
	}



	/**
	 * Built lazily on first use and reused; showOptDialog rebinds its rows on every show.
	 */
	ListActivityBase.TransparentDialog optDialogView = null;
	private void hideOptDialog() {
		if (null != optDialogView) {
			optDialogView.cancel();
		}
	}

	private void showOptDialog() {
		hideItemActions();

		if (null == optDialogView) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.user_home_opts_dialog_box, null);
			optDialogView = new ListActivityBase.TransparentDialog(context, view);
		}	

		// The window animation is set again on each show.
		android.view.Window window = optDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);  

		//close btn
		TextView closeBtnView = (TextView)optDialogView.findViewById(R.id.closeDialog);
		closeBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOptDialog();
			}
		});

		// This row only closes the dialog.
		LinearLayout likeItemBox = (LinearLayout)optDialogView.findViewById(R.id.likeItemBox);
		likeItemBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOptDialog();
			}
		});

		LinearLayout blockItemBox = (LinearLayout)optDialogView.findViewById(R.id.blockItemBox);
		// The block row goes through the shared listener's blockItemBox branch, which closes the
		// dialog and runs the self, membership and login checks.
		blockItemBox.setOnClickListener(activityListener);

		TextView blockItem = (TextView)optDialogView.findViewById(R.id.blockItem);
		// The label follows the latest blocked value from the profile load or the last block
		// reply.
		if ( blocked == 1 ) {
			blockItem.setText(getString(R.string.unblock));
		} else {
			blockItem.setText(getString(R.string.block));
		}

		LinearLayout reportBox = (LinearLayout)optDialogView.findViewById(R.id.reportBox);
		// Closes the dialog, then opens the report screen. The dialog itself opens only for
		// logged-in users.
		reportBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOptDialog();		
				reportUser();
			}
		});

		optDialogView.show();
	}

	public void reportUser() {
		Bundle bundle = new Bundle();	
		// The viewed user's id goes to FlagActivity as item_id, with type MEMBER marking what is
		// reported.
		bundle.putString("item_id", userId);	
		bundle.putString("type", LesConst.MEMBER);
		Intent intent = new Intent(context, FlagActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);	
	}

	private void popupDetailsDialog(JSONObject proofJson) {
		JSONArray proofFileArr;
		LayoutInflater inflater = LayoutInflater.from(context);
		// A view is inflated on each call, but only the first call builds the dialog from it.
		// Later calls refill the same dialog's views.
		View view = inflater.inflate(R.layout.popup_proof_details_box, null);

		if (null == detailsDialogView) {
			detailsDialogView = new ListActivityBase.TransparentDialog(context, view);
		}

		//close btn
		ImageView closePopupBtnView = (ImageView)detailsDialogView.findViewById(R.id.closePopup);
		closePopupBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailsDialogView.cancel();	
			}
		});

		try {
			//item title
			TextView itemTitleView = (TextView) detailsDialogView.findViewById(R.id.itemTitle);
			itemTitleView.setText(proofJson.getString("title"));

			//item desc
			TextView itemDescView = (TextView) detailsDialogView.findViewById(R.id.itemDesc);
			itemDescView.setText(proofJson.getString("summary"));

			String itemCode = null;
			if (proofJson.has("code")) {		
				itemCode = proofJson.getString("code");
			}

			TextView itemTagView = (TextView) detailsDialogView.findViewById(R.id.itemTag);
			if (!Utils.isNullOrEmpty(itemCode)) {
				itemTagView.setText("#" + itemCode);		
				itemTagView.setVisibility(View.VISIBLE);
			} else {
				itemTagView.setVisibility(View.GONE);
			}

			LinearLayout itemPhotosBoxView  = (LinearLayout) detailsDialogView.findViewById(R.id.proofFileItems);
			// File rows from the previous proof are cleared before the new ones are added.
			itemPhotosBoxView.removeAllViews();
			//videos
			String videoData = null;
			// Videos are appended first, then photos. Each JSON array string is turned into row
			// views by ValueStuffProofFileAdapter.addViews, and those rows use the shared
			// listener.
			if (proofJson.has("videos")) {
				videoData = proofJson.getString("videos");
			}  
			if (!Utils.isNullOrEmpty(videoData)) {		
				proofFileArr = new JSONArray(videoData);				
				//show video file items
				ValueStuffProofFileAdapter videosAdapter =
						new ValueStuffProofFileAdapter(context, R.layout.proof_file_item, proofFileArr, "video", activityListener);
				videosAdapter.addViews();
				List<View> itemViews = videosAdapter.getItems();
				if (null != itemViews && itemViews.size() > 0) {
					for (int p = 0; p < itemViews.size(); p++) {
						itemPhotosBoxView .addView(itemViews.get(p));
					}
				}
			}		

			//photos
			String photoData = null;
			if (proofJson.has(AppConst.PHOTO_RECORDS)) {
				photoData = proofJson.getString(AppConst.PHOTO_RECORDS);
			}  
			if (!Utils.isNullOrEmpty(photoData)) {		
				proofFileArr = new JSONArray(photoData);
				ValueStuffProofFileAdapter photosAdapter =
						new ValueStuffProofFileAdapter(context, R.layout.proof_file_item, proofFileArr, "photo", activityListener);
				photosAdapter.addViews();
				List<View> itemViews = photosAdapter.getItems();
				if (null != itemViews && itemViews.size() > 0) {
					for (int p = 0; p < itemViews.size(); p++) {
						itemPhotosBoxView .addView(itemViews.get(p));
					}
				}
			} 
		} catch (Exception e) {
			// After a failure the toast appears, and the dialog is still shown with whatever
			// fields were filled.
			Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
		}

		detailsDialogView.show();
	}

	/**
	 * block or unblock this user
	 */
	private void blockItem() {
		// Posts user_id to /profile/blockunblock, which toggles the block. blockHandler applies
		// the returned state, count and black list, and a thrown error is only printed.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> postParams = new HashMap<String, String>();	
					postParams.put("user_id", "" + userId);
					RequestWS reqObj = new RequestWS();

					String result = reqObj.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/blockunblock");    
					Message msg = new Message();						
					MsgWrapper.wrap(result, msg);
					blockHandler.sendMessage(msg);
				} catch (Exception e0) { 
					e0.printStackTrace();
				}
			}
		}
		.start();	
	}

	public void loadMore(int index) {
	}



	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}	
}
