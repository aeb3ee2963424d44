/*
 * Shows the follow-up screen for a newly posted item, loads the item from the web service and
 * offers the next actions. onCreate reads pro_id and product_type from the intent, wires the
 * buttons to activityListener, starts PullThread and shows a loading dialog. PullThread hands the
 * /app/item response to respHandler, and displayResultInfo then stores recharge, myPostBalance and
 * rechargePayed. Those fields later decide whether the recharge button opens the pay-options
 * dialog or goes straight to StartTransactionActivity. A balance payment runs on its own thread
 * and reports to rechargeFromBalanceHandler, and each onResume checks the static update markers to
 * show the guarantee as paid.
 */
package com.xyz.skill.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.LoginActivity;
import com.xyz.skill.R;
import com.xyz.skill.TabMainActivity;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.profile.DepositSettingsActivity;
import com.xyz.skill.profile.OpenMembershipActivity;
import com.xyz.skill.profile.order.StartTransactionActivity;
import com.xyz.skill.profile.product.MyProductsActivity;
import com.xyz.skill.profile.product.MyTasksActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProductAddedActivity extends ActivityBase {

	private final Context context = this;
	private ImageView closeBtnView;
	private ImageView itemOptView;
	private LinearLayout guaranteeBtnView;
	private LinearLayout taskRechargeBtnView;
	private LinearLayout buyMemberBtnView;
	
	private Handler respHandler;
    public Dialog loadingDialog;
    
    /**
     * Stays 0 unless onCreate reads a pro_id extra; it is sent as item_id in each request and
     * passed as pro_id to the follow-up screens.
     */
    private long proId = 0;
    /**
     * Compared case-insensitively with AppConst.TASK to pick the recharge or the guarantee button
     * and the tasks or the products list; a null value never matches, so it counts as not a task.
     */
    private String productType = null;
    
    public String paymentId = "";
	public String subject = "";
	
	/**
	 * Set to 1 by updateDataSet once the guarantee is reported paid for this item.
	 */
	int guaranteePayed = 0;
	
	/**
	 * recharge and myPostBalance stay null until displayResultInfo stores them from the item JSON
	 * as strings; the taskRechargeBtn click compares them as numbers.
	 */
	private String recharge = null;
	private int rechargePayed = 0;
	private String myPostBalance;
	
	/**
	 * Created on the first popupPayOptsDialog call and reused after that.
	 */
	protected TransparentDialog payOptsDialogView;
	private Handler rechargeFromBalanceHandler;	
	
	private TextView checkTipView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_product_added);
		
		 Intent intent = getIntent();  		
		 if(intent != null){
			proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0);
			
			productType = intent.getStringExtra("product_type");
		 }		 
		
		closeBtnView = (ImageView) findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);		
         
		itemOptView = (ImageView) findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);        
		
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);		
		
		checkTipView = (TextView) findViewById(R.id.checkTip);
		// Wraps every occurrence of the thirty_minutes string in red font markup before
		// Html.fromHtml renders it; if the tip does not contain that string, it shows unchanged.
		String originTip = checkTipView.getText().toString();		
		String redLabel = getResources().getString(R.string.thirty_minutes);		
		originTip = originTip.replace(redLabel, "<font color=\"#ff0000\">"+redLabel+"</font>");
		checkTipView.setText(Html.fromHtml(originTip));
		
		guaranteeBtnView = (LinearLayout) findViewById(R.id.guaranteeBtn);
		guaranteeBtnView.setOnClickListener(activityListener);
		
		taskRechargeBtnView = (LinearLayout) findViewById(R.id.taskRechargeBtn);
		taskRechargeBtnView.setOnClickListener(activityListener);
		
		// Exactly one of the two buttons is visible: task items get the recharge button, and every
		// other type, including a missing one, gets the guarantee button.
		if(AppConst.TASK.equalsIgnoreCase(productType)){
			guaranteeBtnView.setVisibility(View.GONE);
			
			taskRechargeBtnView.setVisibility(View.VISIBLE);
		}else{
			guaranteeBtnView.setVisibility(View.VISIBLE);
			
			taskRechargeBtnView.setVisibility(View.GONE);
		}
		
		buyMemberBtnView = (LinearLayout) findViewById(R.id.buyMemberBtn);
		buyMemberBtnView.setOnClickListener(activityListener);
		
		// Dismisses the loading dialog first. Any code other than YES is checked in a fixed order:
		// a login marker, then a 404 message, then a 500 message, then a generic connection toast.
		// An exception anywhere shows DATA_UNLOADED instead.
		respHandler = new MessageHandler(){

			@Override
			public void handleMessage(Message msg) {
				try {
		        	loadingDialog.dismiss();	        	
		        	int msgCode = msg.what;
		        	Bundle dataBundle = msg.getData();
		        	
		        	if(msgCode == LesConst.YES){
		        		displayResultInfo(dataBundle);
		        	}else{	
		        		//未登录 
		            	String loggedIn = dataBundle.getString(LesConst.LOGGED_IN);
		            	// A non-empty LOGGED_IN value opens LoginActivity with a tip, and the
		            	// return keeps an error toast from also showing.
		            	if(!Utils.isNullOrEmpty(loggedIn)){
		            		Bundle sBundle = new Bundle();
		        			sBundle.putString("tip", getString(R.string.not_login_tip));
		        			
		        			Intent loginIntent = new Intent(context, LoginActivity.class);
		        			loginIntent.putExtras(sBundle);
		        			startActivity(loginIntent);
		        			
		        			return;
		            	}
		            	
		            	//param err
		            	String err = dataBundle.getString(LesConst.ERROR_404);
		            	if(!Utils.isNullOrEmpty(err)){
		            		Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
		            		return;
		            	}
		            	
		            	//internal err 
		            	String ierr = dataBundle.getString(LesConst.ERROR_500);
		            	if(!Utils.isNullOrEmpty(ierr)){
		            		Toast.makeText(context, ierr, Toast.LENGTH_SHORT).show();
		            		return;
		            	}
		            	
		            	Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		        	}
	        	} catch (Exception e) {
	        		Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

        };
		
        // On success it hides the recharge button, so the recharge cannot be started again from
        // this screen; any other code shows the connection toast.
        rechargeFromBalanceHandler = new MessageHandler(){

			@Override
			public void handleMessage(Message msg) {
				int msgCode = msg.what;
				try{	
		        	if(msgCode == LesConst.YES){
		        		Toast.makeText(context, getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();		        		
		        		taskRechargeBtnView.setVisibility(View.GONE);
		        	}else{
		        		Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		        	}
				}catch(Exception e){
					Toast.makeText(context, getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
        	
        };

        // The request starts before loadingDialog is created, and respHandler dismisses that same
        // dialog when the reply arrives.
        new PullThread().start();
        
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
        loadingDialog.show();
	}
	
	/**
	 * Keeps the network call off the main thread. The message is sent even when pullData catches
	 * an exception, in which case it carries whatever MsgWrapper left in it or nothing at all.
	 */
	class PullThread extends Thread { 
        public void run() {  
        	Message msg = new Message();
            pullData(msg);  
            respHandler.sendMessage(msg);
        }  
    } 
	
	private void pullData(Message msg){
		try{			
			Map<String, String> params = new HashMap<String, String>();
			// Sent as a decimal string, for example proId 42 becomes "42".
			params.put("item_id", proId+"");		
			
			String webServiceUrl = LesConst.WEB_SERVICE_ROOT+"/app/item";
			
			RequestWS webService = new RequestWS();			
			String resp = webService.request(this.context, params, webServiceUrl);
			MsgWrapper.wrap(resp, msg);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches by view id. It handles this screen's buttons, the more-options dialog entries
	 * (postOpt, manItemsOpt, completeItemOpt) and the pay-options dialog buttons (closePopup,
	 * balanceBtn, channelsBtn).
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			if(R.id.closeBtn == v.getId()){
				Bundle bundle = new Bundle();
        		bundle.putString("tab", "tab0");
        		
        		Intent intent = new Intent(context, TabMainActivity.class);
    			intent.putExtras(bundle);
    			startActivity(intent);
				
		    }else if(R.id.itemOpt == v.getId()){		        	
	        	showMoreOptsDialog(activityListener);
		    	
	        }else if(R.id.postOpt == v.getId()){
	        	hideMoreOptsDialog();	        	
	        	
	        	// Clears the shared edit state before the create dialog opens, so a new item does
	        	// not inherit the previous item's fields.
	        	AppConst.proEditState.clear();
	        	
	        	popupProductCreateOptDialog();
	        }else if(R.id.manItemsOpt == v.getId()){
	        	hideMoreOptsDialog();    	
	        	
	        	if(AppConst.TASK.equalsIgnoreCase(productType)){
	        		Intent tIntent = new Intent(context, MyTasksActivity.class);
	    			startActivity(tIntent);
	        	}else{
	        		Intent intent = new Intent(context, MyProductsActivity.class);
	    			startActivity(intent);
	        	}
	        	
	        }else if(R.id.completeItemOpt == v.getId()){
	        	hideMoreOptsDialog();
	        	
	        	Bundle bundle = new Bundle();
        		bundle.putString("pro_id", ""+proId);
        		
        		Intent intent = new Intent(context, CompleteProductActivity.class);
    			intent.putExtras(bundle);
    			startActivity(intent);
	        	
	        }else if(R.id.guaranteeBtn == v.getId()){	
	        	Bundle bundle = new Bundle();
	    		bundle.putString("back", "1");
	    		
	    		Intent intent = new Intent(context, DepositSettingsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
	        }else if(R.id.taskRechargeBtn == v.getId()){
	        	// For example, recharge "50" and balance "80.5" give 50 <= 80.5, so the user can
	        	// choose balance or channels; with recharge "100" the code goes straight to
	        	// channelsPay.
	        	if(Utils.toDoubleValue(recharge) <= Utils.toDoubleValue(myPostBalance)){
	        		popupPayOptsDialog();
	        	}else{
	        		channelsPay();
	        	}
	        }else if(R.id.closePopup == v.getId()){
	        	hidePayOptsDialog();
         
	        }else if(R.id.balanceBtn == v.getId()){
	        	hidePayOptsDialog();
	        	
	        	postRechargeFromBalanceData();
		    
		    }else if(R.id.channelsBtn == v.getId()){
		    	hidePayOptsDialog();
		    	
		    	channelsPay();
		    	
		    }else if(R.id.buyMemberBtn == v.getId()){
		    	Intent buyMemberIntent = new Intent(context, OpenMembershipActivity.class);
				startActivity(buyMemberIntent);		    	
		    }
		}
	};	
	
	JSONObject item = null;
	
	/**
	 * Parses item_info. getString throws when recharge, my_post_balance or price is missing; the
	 * exception is caught with a DATA_UNLOADED toast, and fields assigned before the failing key
	 * keep their new values. price holds nested JSON whose "p" value is read. The recharge button
	 * is hidden when recharge_payed is 1 or p is 0, for example price {"p":"0"}.
	 */
	private void displayResultInfo(Bundle bundle){
		String itemJson = bundle.getString("item_info");
		
		try {
			if(!Utils.isNullOrEmpty(itemJson)){	
				item = new JSONObject(itemJson);
				
				recharge = item.getString("recharge");
				if(item.has("recharge_payed")){
					rechargePayed = Utils.toIntValue(item.get("recharge_payed"));
				}		
				
				myPostBalance = item.getString("my_post_balance");				
				
				String price = item.getString("price").trim();
				String priceAvg = "";
				if(!Utils.isNullOrEmpty(price)){
					JSONObject priceObj = new JSONObject(price);
		    		priceAvg = priceObj.getString("p");
				}
				
				if(rechargePayed == 1 || Utils.toDoubleValue(priceAvg) == 0){
					taskRechargeBtnView.setVisibility(View.GONE);
				}
				
			}
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updateDataSet();
	}
	
	/**
	 * Runs on every onResume. Both checks must match: proId as a string equals the static proIdUpd
	 * (case-insensitively), and proUpd is "guarantee". For example, proId 42, proIdUpd "42" and
	 * proUpd "guarantee" restyle the guarantee label as paid. Exceptions are only printed.
	 */
	public void updateDataSet(){	
		try {
			String proIdUpd = ProductAddedActivity.proIdUpd;			
			String proUpd = ProductAddedActivity.proUpd;			
			if((proId+"").equalsIgnoreCase(proIdUpd) && "guarantee".equalsIgnoreCase(proUpd)){		
				TextView guarView = (TextView) findViewById(R.id.guarantee);
				
				guarView.setBackground(getResources().getDrawable(R.drawable.border_white_radius));
				guarView.setTextColor(getResources().getColor(R.color.black));
				guarView.setText(getResources().getString(R.string.guarantee_payed));	
				
				guaranteePayed = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void hidePayOptsDialog(){
		if(payOptsDialogView != null){
			payOptsDialogView.dismiss();
		}		
	}
	
	/**
	 * The dialog is built once. Listeners and the balance label are set again on every call, so
	 * the label shows the current myPostBalance, and show runs only if the dialog is not already
	 * visible.
	 */
	protected void popupPayOptsDialog(){		
		if(payOptsDialogView == null){
			View payOptsBoxView = LayoutInflater.from(context).inflate(R.layout.common_pay_opts_box, null);			
			payOptsDialogView = new TransparentDialog(context, payOptsBoxView);			
		}
		
		ImageView closeBtnView = (ImageView) payOptsDialogView.findViewById(R.id.closePopup);
        closeBtnView.setOnClickListener(activityListener);
        
        RelativeLayout balanceBtnView = (RelativeLayout) payOptsDialogView.findViewById(R.id.balanceBtn);
        balanceBtnView.setOnClickListener(activityListener);
        TextView balanceBtnTextView = (TextView) payOptsDialogView.findViewById(R.id.balanceBtnText);
        // For example, the label reads pay_by_balance + "(" + money_rmb + "80.5" + ")".
        balanceBtnTextView.setText(getString(R.string.pay_by_balance) + "(" + getString(R.string.money_rmb) + myPostBalance + ")");			

        RelativeLayout channelsBtn = (RelativeLayout) payOptsDialogView.findViewById(R.id.channelsBtn);
        channelsBtn.setOnClickListener(activityListener);
        
        if(!payOptsDialogView.isShowing()){
        	payOptsDialogView.show();
        }
	}
	
	/**
	 * Hands the recharge to StartTransactionActivity with pro_id and transaction "recharge"
	 * instead of paying from the balance.
	 */
	private void channelsPay(){
		Bundle bundle = new Bundle();
		bundle.putString("pro_id", ""+proId);
        bundle.putString("transaction", "recharge");

        Intent startTransactionActivityIntent = new Intent(context, StartTransactionActivity.class);
        startTransactionActivityIntent.putExtras(bundle);
        
        startActivity(startTransactionActivityIntent);
	}
	
	/**
	 * params is built on the calling thread and captured by the worker thread, which posts the
	 * wrapped reply to rechargeFromBalanceHandler.
	 */
	private void postRechargeFromBalanceData(){
		Map<String, String> params = new HashMap<String, String>();
	    params.put("item_id", ""+proId);
	    
	    Thread req_thread = new Thread(){
	    	@Override
	    	public void run(){
	    		String webServiceUrl = LesConst.WEB_SERVICE_ROOT+"/profile/rechargefrombalance";
	    		RequestWS webService = new RequestWS();
	    		String resp = webService.request(context, params, webServiceUrl);
	    		
	    		Message msg = new Message();
	    		MsgWrapper.wrap(resp, msg);
	    		
	    		rechargeFromBalanceHandler.sendMessage(msg);    		
	    	}
	    }; 
	    
	    req_thread.start();    	
	}

}
