/*
 * Shares a product by email through a web service. onCreate prefills the subject and body from the
 * intent's title and text extras and keeps product_id. send checks for a recipient and a subject,
 * then posts every field plus an app marker on a worker thread while a loading dialog is shown.
 * mailHandler closes that dialog when the reply arrives. Success leaves the screen; failure keeps
 * the form filled for another try.
 */
package com.xyz.skill;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.webservice.endpoint.ShareProductByEmailWS;

import java.util.HashMap;
import java.util.Map;

public class ShareByEmailActivity extends ActivityBase {
	/**
	 * A new dialog is created by each send and dismissed by mailHandler when the reply arrives.
	 */
	public Dialog loadingDialog;
	private final Context context = this;
	private RelativeLayout backBtnBoxView;
	private TextView submitView;
	private EditText emailToView;
	private EditText ccView;
	private EditText titleView;
	private EditText detailView;
	private String productId;
	private String title;
	private String text;
	private Handler mailHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        
        //输入参数
        final Intent intent = this.getIntent();
        // product_id and title may be null. text defaults to "" through Utils.toStringValue. A
        // missing title leaves the subject field empty.
        if (intent != null) {
        	//产品ID
        	this.productId = intent.getStringExtra("product_id");
        	//标题
        	this.title = intent.getStringExtra("title");
        	//内容
        	this.text = Utils.toStringValue(intent.getStringExtra("text"), "");
        }
        
		//界面
		this.backBtnBoxView = (RelativeLayout)this.findViewById(R.id.backBtnBox);
		this.backBtnBoxView.setOnClickListener(this.activityListener);
		this.submitView = (TextView)this.findViewById(R.id.submit);
		this.submitView.setOnClickListener(this.activityListener); 
		this.emailToView = (EditText)this.findViewById(R.id.inp1);
		this.ccView = (EditText)this.findViewById(R.id.inp2);
		this.titleView = (EditText)this.findViewById(R.id.inp3);
		this.titleView.setText(this.title);
		this.detailView = (EditText)this.findViewById(R.id.inp4);
		this.detailView.setText(this.text);
		// Dismisses the loading dialog first. Then LesConst.YES shows a toast and goes back, while
		// any other code or an exception shows send_failed and keeps the form.
		this.mailHandler = (new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
					ShareByEmailActivity.this.loadingDialog.dismiss();
					if (msg.what == LesConst.YES) {
						Toast.makeText(ShareByEmailActivity.this, ShareByEmailActivity.this.getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						ShareByEmailActivity.this.back();
					}
					else {
						Toast.makeText(ShareByEmailActivity.this, ShareByEmailActivity.this.getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(ShareByEmailActivity.this, ShareByEmailActivity.this.getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
				}
			}			
		});		
	}

	/**
	 * 发送邮件
	 * 
	 */
	private void send() {
		// Only the recipients and the title are required. cc and detail may be empty. The
		// addresses are sent exactly as typed, with no splitting or format check here.
		final String emailTos = this.emailToView.getText().toString();
		final String ccs = this.ccView.getText().toString();
		final String title = this.titleView.getText().toString();
		final String detail = this.detailView.getText().toString();
		
		if (Utils.isNullOrEmpty(emailTos)) {
			Toast.makeText(this, "\u8bf7\u586b\u5199\u6536\u4ef6\u4eba", Toast.LENGTH_SHORT).show();
			return;
		}
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(this, "\u8bf7\u586b\u5199\u6807\u9898", Toast.LENGTH_SHORT).show();
			return;
		}

		//提交数据
		new Thread(){
			@Override
			public void run() {				
				try {
					// Key names of the ShareProductByEmailWS request. "app" carries
					// AppConst.T_ANDROID to mark this client.
					final Map<String, String> reqInf = new HashMap<String, String>();
					//产品ID
					reqInf.put("product_id", ShareByEmailActivity.this.productId);
					//主体
					reqInf.put("title", title);
					//细节
					reqInf.put("detail", detail);
					//邮件<emailTos+ccs>
					reqInf.put("email_tos", emailTos);
					reqInf.put("ccs", ccs);
					reqInf.put("app", AppConst.T_ANDROID);
					
					final ShareProductByEmailWS mws = new ShareProductByEmailWS();
					final String responseContent = mws.request(context, reqInf);
					final Message message = new Message();
					MsgWrapper.wrap(responseContent, message);
					mailHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					mailHandler.sendEmptyMessage(LesConst.NO);
				}
			}
		}.start();
		
		this.loadingDialog = this.createLoadingDialog(this.context, this.getResources().getString(R.string.SENDING));
		this.loadingDialog.show();				
		
	}
	

	/**
	 * The back box leaves the screen, and submit runs send, which does its own validation.
	 */
	private View.OnClickListener activityListener = (new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			final int vid = view.getId();
			if (R.id.backBtnBox == vid) {
				ShareByEmailActivity.this.back();
			}
			else if (R.id.submit == vid) {
				ShareByEmailActivity.this.send();
			}
		}
	});
}
