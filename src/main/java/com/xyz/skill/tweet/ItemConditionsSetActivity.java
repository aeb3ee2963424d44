/*
 * Edits the trade conditions of a tweet item: item type, applier type, join type, inventory and a
 * date range taken from the shared edit state. onCreate reads AppConst.tweetEditState to mark the
 * saved choices and fill the inventory field. Taps on option rows change only this activity's
 * fields and icons until saveItemEditState copies them back into the edit state. Finish saves and
 * validates; for an item with an id, updateItem posts the values to the web service on a
 * background thread and hands the result to updateHandler. That handler shows a toast and, on
 * success, moves on to AddTweetActivity.
 */
package com.xyz.skill.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.R;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.webservice.endpoint.RequestWS;
import com.xyz.state.TweetEditState;

import java.util.HashMap;
import java.util.Map;

/**
 * Each option row is identified by its view tag, which is the value stored for its group;
 * selection is shown by switching the row's first child icon between yespicked and nopicked.
 */
public class ItemConditionsSetActivity extends ActivityBase {
	/**
	 * Kept so the anonymous listener, handler and thread can build toasts and intents without
	 * naming the outer activity.
	 */
	private final Context context = this;
	
	private Handler updateHandler;
	private LinearLayout itemTypeBoxView;
	private LinearLayout skillBoxView;
	private ImageView skillIconView;
	private LinearLayout resourceBoxView;
	private ImageView resourceIconView;
	private LinearLayout applierTypeBoxView;
	private LinearLayout applierType0View;
	private ImageView applierType0IconView;
	private LinearLayout applierType1View;
	private ImageView applierType1IconView;
	private LinearLayout applierType2View;
	private ImageView applierType2IconView;
	private LinearLayout lineBoxView;
	private LinearLayout offlineBoxView;
	private ImageView offlineIconView;
	private LinearLayout onlineBoxView;
	private ImageView onlineIconView;
	private LinearLayout onofflineBoxView;
	private ImageView onofflineIconView;
	private EditText inventoryInpView;
	private RelativeLayout timeBoxView;
	private TextView timeChkView;
	
	private TextView finishView;
	/**
	 * The current choice of each group is loaded in onCreate and only reaches the edit state
	 * through saveItemEditState.
	 */
	String itemType ="";
	String applierType ="";
	String joinType = "";
	/**
	 * Captured once when the activity is built, so every read and write here goes to the object
	 * AppConst.tweetEditState held at that moment.
	 */
	private TweetEditState tweetEditState = AppConst.tweetEditState;
	private ImageView backBtnView;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tweet_conditions_set);
    
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        finishView = (TextView) findViewById(R.id.finish);
        finishView.setOnClickListener(activityListener);
        
        applierType = tweetEditState.getApplierType();
        joinType = tweetEditState.getJoinType();
        
	    itemTypeBoxView = (LinearLayout) findViewById(R.id.itemTypeBox);
        
        itemType = tweetEditState.getItemType();
        
        skillBoxView = (LinearLayout) findViewById(R.id.skillBox);
        skillBoxView.setOnClickListener(activityListener);
        skillIconView = (ImageView) findViewById(R.id.skillIcon);
        // Only the matching row is set to yespicked here; the other rows keep the icon the layout
        // gives them. The tag goes through Utils.toStringValue, whereas the click handler casts it
        // to String.
        if(Utils.toStringValue(skillBoxView.getTag()).equals(tweetEditState.getItemType())){
        	skillIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        }
        resourceBoxView = (LinearLayout) findViewById(R.id.resourceBox);
        resourceBoxView.setOnClickListener(activityListener);
        resourceIconView = (ImageView) findViewById(R.id.resourceIcon);
        if(Utils.toStringValue(resourceBoxView.getTag()).equals(tweetEditState.getItemType())){
        	resourceIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        }
        
        
        applierTypeBoxView = (LinearLayout) findViewById(R.id.applierTypeBox);
	    
	    applierType0View = (LinearLayout) findViewById(R.id.applierType0);
	    applierType0View.setOnClickListener(activityListener);
	    applierType0IconView = (ImageView) findViewById(R.id.applierType0Icon);
	    if(Utils.toStringValue(applierType0View.getTag()).equals(tweetEditState.getApplierType())){
	    	applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
	    }
	    
	    applierType1View = (LinearLayout) findViewById(R.id.applierType1);
	    applierType1View.setOnClickListener(activityListener);
	    applierType1IconView = (ImageView) findViewById(R.id.applierType1Icon);
	    if(Utils.toStringValue(applierType1View.getTag()).equals(tweetEditState.getApplierType())){
	    	applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
	    }
	    
	    applierType2View = (LinearLayout) findViewById(R.id.applierType2);
	    applierType2View.setOnClickListener(activityListener);
	    applierType2IconView = (ImageView) findViewById(R.id.applierType2Icon);
	    if(Utils.toStringValue(applierType2View.getTag()).equals(tweetEditState.getApplierType())){
	    	applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
	    }
	    
	    lineBoxView = (LinearLayout) findViewById(R.id.lineBox);
        
        offlineBoxView = (LinearLayout) findViewById(R.id.offlineBox);
        offlineBoxView.setOnClickListener(activityListener);
        offlineIconView = (ImageView) findViewById(R.id.offlineIcon);
        if(Utils.toStringValue(offlineBoxView.getTag()).equals(tweetEditState.getJoinType())){
        	offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        }
        onlineBoxView = (LinearLayout) findViewById(R.id.onlineBox);
        onlineBoxView.setOnClickListener(activityListener);
        onlineIconView = (ImageView) findViewById(R.id.onlineIcon);
        if(Utils.toStringValue(onlineBoxView.getTag()).equals(tweetEditState.getJoinType())){
        	onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        }
        onofflineBoxView = (LinearLayout) findViewById(R.id.onofflineBox);
        onofflineBoxView.setOnClickListener(activityListener);
        onofflineIconView = (ImageView) findViewById(R.id.onofflineIcon);
        if(Utils.toStringValue(onofflineBoxView.getTag()).equals(tweetEditState.getJoinType())){
        	onofflineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        }
	    
	    inventoryInpView = (EditText) findViewById(R.id.inventoryInp);
	    String inventory = tweetEditState.getInventory();
	    // A saved empty or null inventory leaves the field with the layout's own text.
	    if(!Utils.isNullOrEmpty(inventory)) {
	    	inventoryInpView.setText(inventory);
	    }
	    
	    timeBoxView = (RelativeLayout) findViewById(R.id.timeBox);
	    timeBoxView.setOnClickListener(activityListener);
	    timeChkView = (TextView) findViewById(R.id.timeChk);
	    setTimeText();
	    
	    // Receives the message built from the service response in updateItem. msg.what equal to
	    // LesConst.YES means success; any other code, or an exception while handling, shows the
	    // service_unavailable toast.
	    updateHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					int msgCode = msg.what;
					if(msgCode == LesConst.YES){
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						goToNextPage();
	    			}else {
	    				Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
	    			}
				}catch(Exception ex){
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
			
		};
	    
    }
	 
	/**
	 * Dispatches on the clicked view's id. The three option groups share one pattern: store the
	 * tag, then redraw every row in that group's container.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();
			}else if(R.id.skillBox == v.getId() || R.id.resourceBox == v.getId()){
				
				// Example: tapping resourceBox sets itemType to that row's tag. The loop then
				// gives the resource row yespicked and every other child of itemTypeBoxView
				// nopicked. Each child must be a LinearLayout whose first child is an ImageView,
				// or the casts throw.
				itemType = (String)v.getTag();
				
				//update ui
				int sum = itemTypeBoxView.getChildCount();
				for(int i = 0; i < sum; i++){
					LinearLayout optionView = (LinearLayout) itemTypeBoxView.getChildAt(i);
					ImageView imageView = (ImageView)optionView.getChildAt(0);
					if(itemType.equals(optionView.getTag())) {
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
					
				}
			}else if(R.id.applierType0 == v.getId() || R.id.applierType1 == v.getId() || R.id.applierType2 == v.getId() ){
				
				applierType = (String)v.getTag();
				
				//update ui
				int sum = applierTypeBoxView.getChildCount();
				for(int i = 0; i < sum; i++){
					LinearLayout optionView = (LinearLayout) applierTypeBoxView.getChildAt(i);
					ImageView imageView = (ImageView)optionView.getChildAt(0);
					if(applierType.equals(optionView.getTag())) {
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
					
				}
			}else if(R.id.offlineBox == v.getId() || R.id.onlineBox == v.getId() || R.id.onofflineBox == v.getId()){		
				
				joinType = (String)v.getTag();
				
				//update ui
				int sum = lineBoxView.getChildCount();
				for(int i = 0; i < sum; i++){
					LinearLayout optionView = (LinearLayout) lineBoxView.getChildAt(i);
					ImageView imageView = (ImageView)optionView.getChildAt(0);
					if(joinType.equals(optionView.getTag())) {
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
					
				}
			}else if(R.id.timeBox == v.getId()){		
				// Saved first so the choices and the typed inventory are in the edit state when
				// the time screen opens. onResume redraws the date text on return.
				saveItemEditState();
				
				Intent myIntent = new Intent(context, ItemTimeSetActivity.class);
				startActivity(myIntent);
			}else if(R.id.finish == v.getId()){
				// The state is written before validation, so even input that then fails the checks
				// is kept in the edit state.
				saveItemEditState();
				  
				// Only item type and inventory are checked. Because && short-circuits, a missing
				// item type shows one toast and the inventory is not checked.
				if(checkItemType() && checkInventory()  ) {
					// With no item id, the screen just goes back and the values stay in the edit
					// state. With an id, the server is updated and navigation waits for the
					// handler.
					if(Utils.isNullOrEmpty(tweetEditState.getItemId())){
						back();
					}else{
						updateItem();
					}
				}
			}
		}
	};
	
	private boolean checkItemType(){
		if(Utils.isNullOrEmpty(itemType)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_ITEM_TYPE), Toast.LENGTH_SHORT).show();
			return false;
		}else{
			return true;
		}
	}
	
	private boolean checkInventory(){
		// Input is trimmed first, so spaces alone count as empty. A value whose Utils.toIntValue
		// result is 0 or less, such as "0", is rejected with V000011 and focus returns to the
		// field.
		String strValue = inventoryInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(strValue)){
			Toast.makeText(context, getResources().getString(R.string.V000010), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}else if(Utils.toIntValue(strValue) <=0){
			Toast.makeText(context, getResources().getString(R.string.V000011), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}	
		return true;
	}
	
	/**
	 * Each date is split on "-" and its second and third parts are shown joined by "-", so a value
	 * with parts A-B-C shows as B-C. When both dates are set the text is "begin - end"; with only
	 * an end date it starts with " - ". A non-empty date with fewer than three parts throws.
	 */
	private void setTimeText() {
		StringBuffer sb = new StringBuffer();
	    String beginsDate = tweetEditState.getBeginsDate();
	    String endsDate= tweetEditState.getEndsDate();
	    if(!Utils.isNullOrEmpty(beginsDate)) {
	    	String[] myArray = beginsDate.split("-");
	    	sb.append(myArray[1]);
	 	    sb.append("-");
	 	    sb.append(myArray[2]);
	    }
	    if(!Utils.isNullOrEmpty(endsDate)) {
	    	sb.append(" - ");
	    	String[] myArray = endsDate.split("-");
	    	sb.append(myArray[1]);
	 	    sb.append("-");
	 	    sb.append(myArray[2]);
	    }
	    
	    timeChkView.setText(sb.toString());
	}
	
	private void saveItemEditState() {
		//save state
		tweetEditState.setItemType(itemType);
		tweetEditState.setApplierType(applierType);
		tweetEditState.setJoinType(joinType);
				
		String inventory = inventoryInpView.getText().toString().trim();
		tweetEditState.setInventory(inventory);
	}
	
	public void updateItem(){
		
		// The request runs off the UI thread; its only way back is the message sent to
		// updateHandler.
		Thread updateThread = new Thread() {
            @Override
            public void run() {
            	Map<String, String> params = new HashMap<String, String>();
        		// The string concatenation turns the id into text; updateItem is only reached from
        		// finish when the id is non-empty.
        		params.put("item_id", ""+tweetEditState.getItemId());
        		// Inventory comes from the edit state, which finish has just refreshed through
        		// saveItemEditState.
        		params.put("inventory", tweetEditState.getInventory());
        		params.put("item_type", itemType);
        		params.put("applier_type", applierType);
        		params.put("join_type", joinType);
        		params.put("begins_date", tweetEditState.getBeginsDate());
        		params.put("begins_time", tweetEditState.getBeginsTime());
        		params.put("ends_date", tweetEditState.getEndsDate());
        		params.put("ends_time", tweetEditState.getEndsTime());
						
				RequestWS request = new RequestWS();
				String resp = request.request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/tweets/updatetradeinfo");
				
				Message msg = new Message();
				// MsgWrapper.wrap fills the message from the raw response text, including the code
				// the handler compares with LesConst.YES.
				MsgWrapper.wrap(resp, msg);
				updateHandler.sendMessage(msg);
	        }
        };
        updateThread.start();
	}
	
	private void goToNextPage(){
		// finish after startActivity removes this screen, so going back from AddTweetActivity does
		// not return here.
		Intent myIntent = new Intent(context, AddTweetActivity.class);
		startActivity(myIntent);	
		finish();
	}
	@Override
	protected void onResume(){
		super.onResume();
		
		// Redraws the date range each time the activity returns to the foreground, so dates
		// changed in the edit state while another screen was open are shown.
		setTimeText();
		
	}
}
