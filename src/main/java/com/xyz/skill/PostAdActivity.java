/*
 * Collects an advertiser's name, phone, WeChat id and description, charges an ad fee through
 * Alipay, and only then posts the ad. A save click validates the form, then the order info is sent
 * to a signing web service on a worker thread. A signed order runs PayTask on another thread, and
 * its return starts polling a payment-notice service keyed by paymentId. Each stage reports back
 * through its own Handler, so the chain is sign, pay, poll with limited retries, compare amounts,
 * then submitData. The product code from the launching intent is required both for payment and for
 * posting.
 */
package com.xyz.skill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.webservice.endpoint.PostAdWS;
import com.xyz.skill.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.skill.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;

public class PostAdActivity extends ActivityBase {
	/**
	 * Values of msg.what that alipayHandler switches on: SDK_PAY_FLAG marks the return of
	 * PayTask.pay and starts the notice poll, while SDK_CHECK_FLAG only shows msg.obj in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Retry counter for the notice poll. alipaySigned resets it to 0 before each payment and
	 * rescanAlipay increments it, so a payment gets the first poll plus at most 10 retries before
	 * the paying_failed toast. It is static, so every instance of this activity shares it.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 10;
	/**
	 * The activity itself, kept so the anonymous handlers and threads can pass it to web services,
	 * intents and dialogs.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText feedbackTitleView;
	private EditText feedbackPhoneView;
	private EditText feedbackWeixinView;
	private EditText feedbackDescView;
	private Handler postHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	/**
	 * Filled from "payment_id" in the signing reply by alipaySigned and sent by scanAlipay to
	 * identify the payment being polled.
	 */
	public String paymentId = "";
	/**
	 * Sent as the "subject" entry of the order info in getAlipayOrderInfo.
	 */
	public String subject = "\u5e7f\u544a\u8d39";
	/**
	 * Read from the "pc" intent extra and null when that extra is absent. checkData, alipay and
	 * submitData each refuse to go on without it, and it is sent as "pc" in the order info.
	 */
	public String proCode = null; //产品编码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_ad);
		
		// The "pc" extra is passed through Utils.toStringValue with a null default before it
		// becomes proCode.
		final Intent intent = this.getIntent();
		if (intent != null) {
			//产品编码
			this.proCode = Utils.toStringValue(intent.getStringExtra("pc"), null);
		}
		
		//组件
		this.backBtnView = ((ImageView) this.findViewById(R.id.backBtn));
		this.backBtnView.setOnClickListener(this.activityListener);
		this.saveBtnView = ((TextView) this.findViewById(R.id.saveBtn));
		this.saveBtnView.setOnClickListener(this.activityListener);
		this.feedbackTitleView = ((EditText) this.findViewById(R.id.feedbackTitle));
		this.feedbackPhoneView = ((EditText) this.findViewById(R.id.feedbackPhone));
		this.feedbackWeixinView = ((EditText) this.findViewById(R.id.feedbackWeixin));
		this.feedbackDescView = ((EditText) this.findViewById(R.id.feedbackDesc));
		
		//数据处理
		this.postHandler = (new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(PostAdActivity.this, PostAdActivity.this.getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
						final Intent newIntent = new Intent(context, TabMainActivity.class);
						PostAdActivity.this.startActivity(newIntent);
					}
					else {
						final Bundle data = msg.getData();
						final String errMess = data.getString(LesConst.SUBMIT);
						Toast.makeText(PostAdActivity.this, errMess, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(PostAdActivity.this, PostAdActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		});
		//支付宝资源处理
		this.alipayHandler = (new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG: {
						// The result string from PayTask in msg.obj is not inspected. Whether the
						// payment went through is read from the server by polling with paymentId.
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(PostAdActivity.this, "\u68c0\u67e5\u7ed3\u679c\u4e3a\uff1a" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				}
				catch (Exception e) {

				}
			}
		});
		// A YES reply hands its bundle to alipaySigned, which still needs both order_info and
		// payment_id. Any other code shows a failure toast and payment never starts.
		this.alipaySignHandler = (new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
					final int ok = msg.what;
					final Bundle data = msg.getData();
					if (ok == LesConst.YES) {
						//签名成功
						alipaySigned(data);
					}
					else {
						//签名失败
						Toast.makeText(PostAdActivity.this, "\u7b7e\u540d\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {

				}				
			}
		});
		// Decides on the notice-service reply. A YES with an empty "payment" value, a non-YES
		// reply and any exception are all handled the same way: they retry through rescanAlipay
		// while alipayRespCheckedTimes is below maxPayRespCheckTimes, and show paying_failed after
		// that.
		alipayRespHandler = (new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
					final int ok = msg.what;
					final Bundle data = msg.getData();
					if (ok == LesConst.YES) {
						//请求成功
						String apiData = data.getString("payment");
						if (Utils.isNullOrEmpty(apiData)) {
							//重新检查
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								//尝试再验证
								rescanAlipay();		
							}
							else {
								Toast.makeText(PostAdActivity.this, PostAdActivity.this.getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();

							}
						}
						else {
							// The "payment" value is split on LesConst.VALUE_SP, and the fields at
							// index 1 and 3 are the two amounts compared below. A reply with fewer
							// than four fields throws here, and the catch block turns that into a
							// retry.
							String[] payData = apiData.split(LesConst.VALUE_SP);
							//比较第2项与第4项金额
							final String totalxs = payData[1];
							final String cashxs = payData[3];
							// Plain string equality. Second and fourth fields of "10.00" and
							// "10.00" submit the ad, but "10.00" against "10.0" counts as a
							// mismatch and raises the warning.
							if (totalxs.equals(cashxs)) {
								submitData();
							}
							else {
								// On a mismatch nothing is posted. The dialog's only button
								// finishes the activity.
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
								alertDialog.setTitle("\u8b66\u544a");
								alertDialog.setMessage("\u672c\u6b21\u4ea4\u6362\u53ef\u80fd\u6d89\u5acc\u6b3a\u8bc8\uff0c\u8bf7\u7acb\u5373\u62a5\u544a\u7ed9\u6211\u4eec\uff01");
								alertDialog.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {							
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								alertDialog.show();								
							}
						}
					}
					else {
						//请求失败，重新检查
						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							//尝试再验证
							rescanAlipay();	
						}
						else {
							Toast.makeText(PostAdActivity.this, PostAdActivity.this.getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch (Exception e) {
					// Runtime errors such as a short reply or a missing bundle key are retried the
					// same way as a failed request.
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						//尝试再验证
						rescanAlipay();	
					}
					else {
						Toast.makeText(PostAdActivity.this, PostAdActivity.this.getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}				
			}			
		});		
	}

	/**
	 * 检查数据
	 * 
	 * @return
	 */
	private boolean checkData() {
		//1、广告位
		if (Utils.isNullOrEmpty(this.proCode)) {
			// checkData tests the rules in a fixed order: proCode, then title, phone and WeChat id
			// (each non-empty and at most 50 chars), then description (non-empty, at most 200). It
			// stops at the first rule that fails, shows a toast and focuses that field. Lengths
			// are String.length, so they count UTF-16 units.
			Toast.makeText(this, "\u8bf7\u9009\u62e9\u5e7f\u544a\u4f4d", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		//2、广告主名称
		final String title = this.feedbackTitleView.getText().toString();
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u5e7f\u544a\u4e3b\u540d\u79f0", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return false;
		}
		if (title.length() > 50) {
			Toast.makeText(this, "\u5e7f\u544a\u4e3b\u540d\u79f0\u6700\u591a50 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return false;
		}
		
		//3、联系电话
		final String phone = this.feedbackPhoneView.getText().toString();
		if (Utils.isNullOrEmpty(phone)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u8054\u7cfb\u7535\u8bdd", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return false;
		}
		if (phone.length() > 50) {
			Toast.makeText(this, "\u8054\u7cfb\u7535\u8bdd\u6700\u591a50 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return false;
		}
		
		//4、微信
		final String weixin = this.feedbackWeixinView.getText().toString();
		if (Utils.isNullOrEmpty(weixin)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u5fae\u4fe1", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return false;
		}
		if (weixin.length() > 50) {
			Toast.makeText(this, "\u5fae\u4fe1\u6700\u591a50 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return false;
		}
		
		//5、广告描述
		final String desc = this.feedbackDescView.getText().toString();
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u5e7f\u544a\u63cf\u8ff0", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return false;
		}
		if (desc.length() > 200) {
			Toast.makeText(this, "\u5e7f\u544a\u63cf\u8ff0\u6700\u591a200 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * 提交数据
	 * 
	 */
	private void submitData() {
		//1、广告位
		if (Utils.isNullOrEmpty(this.proCode)) {
			// submitData re-runs the same checks as checkData on the current field values, because
			// it is reached from the payment poll rather than from the click. A failing check
			// returns before anything is posted.
			Toast.makeText(this, "\u8bf7\u9009\u62e9\u5e7f\u544a\u4f4d", Toast.LENGTH_SHORT).show();
			return;
		}
		
		//2、广告主名称
		final String title = this.feedbackTitleView.getText().toString();
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u5e7f\u544a\u4e3b\u540d\u79f0", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return;
		}
		if (title.length() > 50) {
			Toast.makeText(this, "\u5e7f\u544a\u4e3b\u540d\u79f0\u6700\u591a50 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return;
		}
		
		//3、联系电话
		final String phone = this.feedbackPhoneView.getText().toString();
		if (Utils.isNullOrEmpty(phone)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u8054\u7cfb\u7535\u8bdd", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return;
		}
		if (phone.length() > 50) {
			Toast.makeText(this, "\u8054\u7cfb\u7535\u8bdd\u6700\u591a50 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return;
		}
		
		//4、微信
		final String weixin = this.feedbackWeixinView.getText().toString();
		if (Utils.isNullOrEmpty(weixin)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u5fae\u4fe1", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return;
		}
		if (weixin.length() > 50) {
			Toast.makeText(this, "\u5fae\u4fe1\u6700\u591a50 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return;
		}
		
		//5、广告描述
		final String desc = this.feedbackDescView.getText().toString();
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u5e7f\u544a\u63cf\u8ff0", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return;
		}
		if (desc.length() > 200) {
			Toast.makeText(this, "\u5e7f\u544a\u63cf\u8ff0\u6700\u591a200 \u5b57\u7b26", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return;
		}
		
		// Only the description goes through Utils.filterText. The title, phone and WeChat id are
		// sent as typed. The WeChat id gets a fixed prefix under "em", and "s" is always "ad".
		final String filteredDesc = Utils.filterText(desc, "");
		final Map<String, String> adInfoMap = new HashMap<String, String>();
		adInfoMap.put("title", title); //主题
		adInfoMap.put("phone", phone); //联系电话
		adInfoMap.put("em", "\u5fae\u4fe1\uff1a"+weixin); //微信
		adInfoMap.put("d", filteredDesc); //描述
		adInfoMap.put("s", "ad"); //广告
		// The network call runs off the UI thread. Its reply is wrapped into a Message by
		// MsgWrapper and handed to postHandler.
		new Thread(){
			@Override
			public void run() {		
				// Gives this thread a Looper. Because quitSafely is called before loop, loop
				// returns once nothing is pending and the thread ends.
				Looper.prepare();
				//提交数据
				final PostAdWS mws = new PostAdWS();
				final String responseContent = mws.request(context, adInfoMap);
				final Message message = new Message();
				MsgWrapper.wrap(responseContent, message);
				postHandler.sendMessage(message);
				Looper.myLooper().quitSafely();
				Looper.loop();				
			}
		}.start();
	}
	
	/**
	 * 扫描结果
	 * 
	 */
	private void scanAlipay() {
		// Polls the notice service with the current paymentId on a worker thread. The wrapped
		// reply goes to alipayRespHandler, which may call back here through rescanAlipay.
		new Thread(){
			@Override
			public void run() {		
				final CheckoutAlipaySynNoticeWS mws = new CheckoutAlipaySynNoticeWS();
				final String responseContent = mws.request(context, PostAdActivity.this.paymentId);
				final Message message = new Message();
				MsgWrapper.wrap(responseContent, message);
				alipayRespHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * 再次扫描结果
	 * 
	 */
	private void rescanAlipay() {
		// Waits 500 ms on the calling thread, which is the handler's thread, before polling again,
		// then counts the retry. An interrupt only prints its trace and the poll still runs.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.scanAlipay();
		alipayRespCheckedTimes++;
	}
			
	/**
	 * 支付宝支付
	 * 
	 */
	private void alipay() {
		// This is reached from the save click only after checkData has passed. With no product
		// code, a warning dialog is shown whose button finishes the activity. Otherwise the order
		// info is built and signing starts.
		if (TextUtils.isEmpty(this.proCode)) {
			//提示
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("\u8b66\u544a");
			alertDialog.setMessage("\u9700\u8981\u914d\u7f6e\u4ea4\u6362\u7c7b\u578b");
			alertDialog.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();			
			return;
		}
		
		final Map<String, String> orderInfoMap = this.getAlipayOrderInfo();
		//系统签名
		this.alipaySign(orderInfoMap);
	}
	
	/**
	 * The order info holds only the subject and product code; no amount is sent from here.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		final Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", this.subject);
		orderInfoMap.put("pc", this.proCode);
		return orderInfoMap;
	}
	
	/**
	 * The signing request runs on a worker thread. Its wrapped reply is posted to
	 * alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread(){
			@Override
			public void run() {		
				final CheckoutAlipaySignWS mws = new CheckoutAlipaySignWS();
				final String responseContent = mws.request(context, orderInfoMap);
				final Message message = new Message();
				MsgWrapper.wrap(responseContent, message);
				alipaySignHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * paymentId is overwritten before the check, so a reply without payment_id leaves it empty.
	 * Payment starts only when both order_info and payment_id are non-empty; the retry counter is
	 * reset first. PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and
	 * reports back through alipayHandler.
	 */
	private void alipaySigned(final Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");
		this.paymentId = bundle.getString("payment_id");
		if ((!Utils.isNullOrEmpty(orderInfo)) && (!Utils.isNullOrEmpty(this.paymentId))) {
			alipayRespCheckedTimes = 0;
			Runnable payRunnable = new Runnable() {
				
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(PostAdActivity.this);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(orderInfo, true);
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					PostAdActivity.this.alipayHandler.sendMessage(msg);					
				}
			};

			Thread payThread = new Thread(payRunnable);
			payThread.start();		
		}
		else {
			Toast.makeText(PostAdActivity.this, "\u7b7e\u540d\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
		}
	}	

	/**
	 * The field is created together with the instance, so it already exists when onCreate
	 * registers it. Save starts payment only after checkData passes. The ad itself is posted
	 * later, from alipayRespHandler.
	 */
	private View.OnClickListener activityListener = (new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			final int vid = view.getId();
			if (R.id.backBtn == vid) {
				PostAdActivity.this.back();
			}
			else if (R.id.saveBtn == vid) {
				if (PostAdActivity.this.checkData()) {
					PostAdActivity.this.alipay();
				}
			}
		}
	});
}
