/*
 * Shows one photo of the item being edited at full size, titled with its position, and deletes it
 * after a confirmation dialog. A photo without photo_id is a local photo taken from tweetEditState
 * by pos, and it is removed only from the local list. A photo with an id is shown from its URL and
 * deleted through the web service on a background thread. postHandler receives that reply. It
 * drops the entry at pos from the uploaded-photos array and returns to EditItemPhotosActivity, or
 * reports a session or post failure.
 */
package com.xyz.skill.tweet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.skill.R;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.webservice.endpoint.RequestWS;
import com.xyz.state.TweetEditState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EditItemPhotoGalleryActivity extends ActivityBase {
	private final Context context = this;
	private TweetEditState tweetEditState = AppConst.tweetEditState;
	private Handler postHandler;
    private String itemId = null;
    private String photoId = null;
    private String photoUrl = null;
    /**
     * Index of the shown photo, read from the "pos" string extra, with 0 passed to
     * Utils.toIntValue as the fallback.
     */
    private int pos = 0;

    private ImageView backBtnView;
    private RelativeLayout bannerBoxView;
    private RelativeLayout backBtnBoxView;
    private TextView pageTitleView;
    private RelativeLayout delPicBoxView;
    private ImageView bigPicView;

    public ProgressDialog progressDialog;
    private CommonDialog delConfirmDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit_gallery);
		
		Intent intent = getIntent();
		if (intent != null) {
			itemId = intent.getStringExtra("item_id");
			photoId = intent.getStringExtra("photo_id");
			photoUrl = intent.getStringExtra("photo_url");
			pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
		}

		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);	
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);	

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// The total counts local and uploaded photos together; for example, pos 2 with 3 local and
		// 4 uploaded photos gives "3 / 7".
		pageTitleView.setText((pos + 1) + " / " + (tweetEditState.getTotalPhotos().size() 
			+ tweetEditState.getItemPhotosUploaded().length()));
		
		delPicBoxView = (RelativeLayout) findViewById(R.id.delPicBox);
		delPicBoxView.setOnClickListener(activityListener);	

		bigPicView = (ImageView) findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);	
		
		parsePhotoInfo();

		// Built in onCreate; a deletion can start only from a click, which comes after onCreate
		// has finished.
		postHandler = new MessageHandler() {
			@Override
	        public void handleMessage(Message msg) {	
		        try {	
		        	// Closes the dialog that removeProPhoto opened before handling the outcome.
		        	progressDialog.dismiss();
		        	int msgCode = msg.what;
		        	Bundle sData = msg.getData();
		        	if (msgCode == LesConst.YES) {	
				        Toast.makeText(context,
				        		getResources().getString(R.string.REMOVED),
				        		Toast.LENGTH_SHORT).show();
				        
				        // update edit state: drop the removed photo
				        JSONArray remainingPhotos = new JSONArray();
				        // A new array is built that skips index pos; for example, four uploaded
				        // photos with pos 1 keep entries 0, 2 and 3.
				        JSONArray itemPhotosUploaded = tweetEditState.getItemPhotosUploaded();
				        if (itemPhotosUploaded != null && itemPhotosUploaded.length() > 0) {
					        int len = itemPhotosUploaded.length();
					        for (int i = 0; i < len; i ++) {
				        		if (i != pos) {
				        			remainingPhotos.put(itemPhotosUploaded.get(i));
				        		}
				        	}
				        }

				        tweetEditState.setItemPhotosUploaded(remainingPhotos);
		            	Intent intent = new Intent(context, EditItemPhotosActivity.class);
		            	startActivity(intent);
		            	finish();
				        
			        } else {
				        // A non-empty session marker means the login has expired, so the login
				        // popup is shown instead of the generic failure toast.
				        String error = sData.getString(LesConst.LOGGED_IN);
				        if (!Utils.isNullOrEmpty(error)) {
			            	popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
				        } else {
					        Toast.makeText(context,
					        		getResources().getString(R.string.POST_FAILED),
					        		Toast.LENGTH_SHORT).show();
				        }
			        }
		        } catch (Exception e) {
			        Toast.makeText(context,
			        		getResources().getString(R.string.POST_FAILED),
			        		Toast.LENGTH_SHORT).show();
			    }
		    }
		};
	}
	
	private void parsePhotoInfo() {
		if (Utils.isNullOrEmpty(photoId)) {
			// The local path is decoded, the zoom limit and centring are computed, and then the
			// matrix is applied before the bitmap is set.
			Bitmap selectedPic = Utils.decodeFile(tweetEditState.getTotalPhotos().get(pos));
   			maxZoom(selectedPic);
   			center(bigPicView, selectedPic, true, true);
   			bigPicView.setImageMatrix(matrix);
   			bigPicView.setImageBitmap(selectedPic);
		} else {
			this.loadGalleryImage(bigPicView, photoUrl);
		}
	}

	private void popupConfirmDialog() {
  		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
	    // The dialog is created once and reused; later calls inflate a view that is not used.
	    // Titles and listeners are set again on each call.
	    if (delConfirmDialogView == null) {
  			delConfirmDialogView = new CommonDialog(context, view);
  		}
  			 
	    TextView dialogTitleView = (TextView) delConfirmDialogView.findViewById(R.id.pageTitle);
	    dialogTitleView.setText(getResources().getString(R.string.remove_pic_confirm));
       
	    TextView cancelBtnView = (TextView) delConfirmDialogView.findViewById(R.id.delCancel);
		cancelBtnView.setOnClickListener(activityListener);
	    TextView delBtnView = (TextView) delConfirmDialogView.findViewById(R.id.delConfirm);
		delBtnView.setOnClickListener(activityListener);

		delConfirmDialogView.show();
	}

	/**
	 * 后台执行数据删除
	 */
	private void removeProPhoto()
	{
		// 后台发起网络请求
		try {
			// The request runs on its own thread and hands its message to postHandler on the main
			// thread.
			Thread thread = new Thread() {
				public void run() {
					Looper.prepare();

					String apiUrl = LesConst.WEB_SERVICE_ROOT + "/profile/tweets/removeitemphoto";
					
					Map<String, String> p = new HashMap<String, String>();
					p.put("item_id", itemId);
					// photoId is non-empty here, because this method is reached only when the
					// confirm handler finds an id.
					p.put("photo_id", photoId + "");

					RequestWS requestWS = new RequestWS();
					String xhrResult = requestWS.request(context, p, apiUrl);
					
					Message msg = new Message();
					MsgWrapper.wrap(xhrResult, msg);
					postHandler.sendMessage(msg);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
 		// Shown after the thread starts, with a posting message, and closed by postHandler.
 		progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.DATA_POSTING));
	}

	/**
	 * 页面点击事件处理
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back arrow and its surrounding box act alike, so either area goes back.
			if (R.id.backBtn == v.getId() || R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.delPicBox == v.getId()) {
				popupConfirmDialog();
			} else if (R.id.delCancel == v.getId()) {
				delConfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delConfirmDialogView.cancel();
				
				// A photo without an id was never uploaded. It is removed from the local list only
				// when pos is within range, and no request is sent.
				if (Utils.isNullOrEmpty(photoId)) {
					if (tweetEditState.getItemPhotos().size() > 0 && pos < tweetEditState.getItemPhotos().size()) {
						tweetEditState.getItemPhotos().remove(pos);
					}
					
					Intent intent = new Intent(context, AddTweetActivity.class);
        	    	startActivity(intent);
        	    	finish();
				} else {
					removeProPhoto();
				}
			}				
		}
	};
}
