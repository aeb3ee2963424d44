/*
 * Edits an item's trade type, title, description and two on/off options, starting from the shared
 * AppConst.proEditState and saving through /profile/app/updatebaseinfo. onCreate fills the views
 * from the edit state, keeping the chosen trade type in tradeType and each option's state in its
 * view's tag ("1" on, empty or null off). activityListener changes these values on click.
 * updateItem validates the text, sends everything on a worker thread, and updateHandler opens
 * CompleteProductActivity and finishes this screen on success. The edit state is only read here,
 * never written back.
 */
package com.xyz.skill.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.R;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.webservice.endpoint.RequestWS;
import com.xyz.state.ProductEditState;

import java.util.HashMap;
import java.util.Map;

public class ProductBaseInfoSetActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * Refers to the shared edit state object, whose getProId supplies item_id for the save
	 * request.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	
	private ImageView backBtnView;
	private TextView saveBtnView;
	
	private EditText titleInpView;
	private EditText descInpView;
	
	private Handler updateHandler;
	
	private ImageView supportOfferIconView;
	private LinearLayout supportOfferView;
	private ImageView supportCheckIconView;
	private LinearLayout supportCheckView;
	
	public Dialog loadingDialog;	
	
	private LinearLayout tradeTypeBoxView;
	private LinearLayout tradeType1View;
	private LinearLayout tradeType2View;
	private LinearLayout tradeType3View;
	/**
	 * Replaced in onCreate by the edit state's trade type, and matched against each option view's
	 * tag by fillTradeType.
	 */
	String tradeType = "normal";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_product_base_info_set);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);		
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);	
		
		tradeTypeBoxView = (LinearLayout) findViewById(R.id.tradeTypeBox);
		
		tradeType1View = (LinearLayout) findViewById(R.id.tradeType1);
		tradeType1View.setOnClickListener(activityListener);
		
		tradeType2View = (LinearLayout) findViewById(R.id.tradeType2);
		tradeType2View.setOnClickListener(activityListener);
		
		tradeType3View = (LinearLayout) findViewById(R.id.tradeType3);
		tradeType3View.setOnClickListener(activityListener);
		
		tradeType = proEditState.getTradeType();
		fillTradeType();
		
		titleInpView = (EditText) findViewById(R.id.titleInp);
		String title = proEditState.getTitle();		
		titleInpView.setText(title);
		
		descInpView = (EditText) findViewById(R.id.descInp);
		String desc = proEditState.getDetail();		
		descInpView.setText(desc);
		
		supportOfferView = (LinearLayout) findViewById(R.id.supportOffer);
		supportOfferView.setOnClickListener(activityListener);
		String supportOffer = proEditState.getSupportOffer();
		// The tag holds the option's state; the icon below is chosen only by whether that value is
		// empty.
		supportOfferView.setTag(supportOffer);
		supportOfferIconView = (ImageView) findViewById(R.id.supportOfferIcon);
		if(Utils.isNullOrEmpty(supportOffer)){
			supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
		}else{
			supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}		
		
		supportCheckView = (LinearLayout) findViewById(R.id.supportCheck);
		supportCheckView.setOnClickListener(activityListener);
		String supportCheck = proEditState.getSupportCheck();
		supportCheckView.setTag(supportCheck);
		supportCheckIconView = (ImageView) findViewById(R.id.supportCheckIcon);
		if(Utils.isNullOrEmpty(supportCheck)){
			supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
		}else{
			supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}	
		
		// On YES it shows a toast, opens CompleteProductActivity and finishes, so Back does not
		// return to this form; any other code or an exception shows service_unavailable.
		updateHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
		        	int msgCode = msg.what;
		        	Bundle dataBundle = msg.getData();
		        	
		        	if(msgCode == LesConst.YES){
		        		Toast.makeText(ProductBaseInfoSetActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		        		
		        		Intent editSceneIntent = new Intent(ProductBaseInfoSetActivity.this, CompleteProductActivity.class);
						startActivity(editSceneIntent);	
						
						ProductBaseInfoSetActivity.this.finish();
		        	}else{
		        		Toast.makeText(ProductBaseInfoSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
	        	} catch (Exception e) {
	        		Toast.makeText(ProductBaseInfoSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};	
	}	
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			if(R.id.backBtn == v.getId()){
				back();
			}else if(R.id.tradeType1 == v.getId() || R.id.tradeType2 == v.getId() || R.id.tradeType3 == v.getId()){
				// Each trade type view carries its type as a tag, and fillTradeType then redraws
				// all options so only the match shows as picked.
				tradeType = (String) v.getTag();
				
				fillTradeType();				
		    }else if(R.id.supportOffer == v.getId() || R.id.supportCheck == v.getId()){
        		// Toggles the option: an empty or null tag becomes "1" with check_on, and anything
        		// else becomes "" with check_off.
        		String checked = (String) v.getTag();
        		if(Utils.isNullOrEmpty(checked)){
        			v.setTag("1");
        			if(R.id.supportOffer == v.getId()){
        				supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
        			}else if(R.id.supportCheck == v.getId()){
        				supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
        			}
        		}else{
        			v.setTag("");
        			if(R.id.supportOffer == v.getId()){
        				supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
        			}else if(R.id.supportCheck == v.getId()){
        				supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
        			}
        		}
            }else if(R.id.saveBtn == v.getId()){    
            	updateItem();
		    }
		}
	};
	
	/**
	 * Expects every child of tradeTypeBox to be a LinearLayout whose first child is an ImageView.
	 * Each option whose tag equals tradeType gets yespicked and all others get nopicked.
	 */
	private void fillTradeType(){
		int childSize = tradeTypeBoxView.getChildCount();
		for(int i=0; i<childSize; i++){
			LinearLayout tradeTypeView = (LinearLayout) tradeTypeBoxView.getChildAt(i);
			
			ImageView v = (ImageView) tradeTypeView.getChildAt(0);
			
			if(tradeType.equals(tradeTypeView.getTag())){				
				v.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}else{				
				v.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
			
		}
	}	

	/**
	 * Checks run in order and stop at the first failure with a toast and focus: title not empty,
	 * title at most 200 characters, description at most 2000 characters. Lengths count after
	 * trimming, so a 201-character title is rejected, and an empty description is allowed.
	 */
	public void updateItem(){
		final String title = titleInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(title)){
			Toast.makeText(this, getResources().getString(R.string.V000012),
					Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			
			return;
		}		
		int titleMaxSizeLimit = 200;				
		if(title.length() > titleMaxSizeLimit){
			Toast.makeText(this, getResources().getString(R.string.V000013)+titleMaxSizeLimit+getResources().getString(R.string.V000014),
					Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			
			return;
		}
		
		final String desc = descInpView.getText().toString().trim();
		int descMaxSizeLimit = 2000;		
		if(desc.length() > descMaxSizeLimit){
			Toast.makeText(this, getResources().getString(R.string.V000018)+descMaxSizeLimit+getResources().getString(R.string.V000019),
					Toast.LENGTH_SHORT).show();
			descInpView.requestFocus();
			
			return;
		}
		
		// Tags are read on the UI thread before the request starts, and may be null if the edit
		// state gave null and the option was never toggled.
		final String supportOffer = (String) supportOfferView.getTag();		
		
		final String supportCheck = (String) supportCheckView.getTag();
		
		// The request runs off the main thread, and the reply reaches updateHandler through the
		// wrapped message.
		Thread req_thread = new Thread(){
			@Override
			public void run(){
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", ""+proEditState.getProId());	
				params.put("trade_type", tradeType);	
				params.put("title", title);
				params.put("desc", desc);
				params.put("support_offer", supportOffer);
				params.put("support_check",supportCheck);
				
				RequestWS webService = new RequestWS();			
				String resp = webService.request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/app/updatebaseinfo");
				
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				
				updateHandler.sendMessage(msg);
			}
		}; 
		
		req_thread.start(); 
	}
	
}
