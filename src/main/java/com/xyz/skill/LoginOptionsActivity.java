/*
 * Offers the sign-in choices. Mobile and email open sign-up screens, while QQ and Weibo run their
 * SDK authorization to obtain a social id. Both social paths first check storage permissions, then
 * store the id in openId and call checkAccount. checkAccount queries the server on a worker thread
 * and hands the reply to checkAccountHandler on the main thread, which either logs the user in and
 * closes the screen or offers to create an account from the collected social data. The fields
 * snsType, openId, nickname and additionalInfo carry state between these callbacks, and
 * onActivityResult routes SDK results by snsType.
 */
package com.xyz.skill;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.utils.Scope;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOptionsActivity extends ActivityBase {
    public static final String PACKAGE_MOBILE_SDK_SAMPLE_APP = "com.xyz.skill";

    private ImageView dbBtnView;
    private ImageView gkBtnView;

    private ImageView backBtnView;
    private RelativeLayout mobileWrapView;

    private RelativeLayout qqWrapView;
    private RelativeLayout weiboWrapView;
    private RelativeLayout emailWrapView;

    private RelativeLayout inBoxView;
    private ImageView zhBtnView;
    /**
     * Held as a field so the anonymous listeners and SDK callbacks below can reach the activity as
     * a Context.
     */
    private final Context context = this;

    /**
     * Created in onCreate; checkAccount's worker thread posts its wrapped server reply here, so
     * checkAccount must not run before onCreate has finished.
     */
    private Handler checkAccountHandler;  

    /**
     * Built lazily by popupConfirmWindow and reused by later calls; confirmListener dismisses it.
     */
    public CommonDialog confirmDialogView;

    /**
     * Request code passed with the storage permission request made from the confirm dialog.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 7;
    private Oauth2AccessToken mAccessToken;
    private UsersAPI mUsersAPI;
    private String apiShareTitle = "技能交换在线市场";
    private String apiShareMsg = "你可以在换技场发布自己所擅长的技能或需要学习的技能，寻找与你匹配的技能交换伙伴。";

    private Tencent mTencent;
    private boolean respValid = true;
    private IUiListener mTencentListener = new BaseUIListener();
    /**
     * Filled only by UserInfoUiListener after a QQ login; a Weibo login leaves whatever value is
     * already here, initially empty.
     */
    private String nickname = "";

    /**
     * Social account id sent to the server check; set from the QQ "openid" field or from the Weibo
     * uid as a decimal string.
     */
    private String openId = null;
    /**
     * Chosen by the QQ or Weibo click before any permission check, so the confirm dialog and
     * onActivityResult know which SDK flow is active.
     */
    private String snsType = null;
    /**
     * Set only by the Weibo path; for uid 12345 it becomes {"id":12345}. It is passed to sign-up
     * as additional_info.
     */
    private String additionalInfo = null;

    /**
     * Shows the storage-permission prompt with tipMsg as body text; a null or empty tipMsg keeps
     * the layout's default text. Both buttons share confirmListener.
     */
    @Override
    public void popupConfirmWindow(String tipMsg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.confirm_dialog_cc, null);
        TextView bodyTextView = (TextView) view.findViewById(R.id.tipText);

        if (!Utils.isNullOrEmpty(tipMsg)) {
            bodyTextView.setText(tipMsg);
        }

        TextView cancelText = (TextView) view.findViewById(R.id.actCancel);
        cancelText.setOnClickListener(confirmListener);
        TextView actConfirm = (TextView) view.findViewById(R.id.actConfirm);
        actConfirm.setOnClickListener(confirmListener);

        // The dialog is created only on the first call, so it keeps the view inflated at that
        // time.
        if (confirmDialogView == null) {
            confirmDialogView = new CommonDialog(context, view);
        }
        confirmDialogView.show();
    }  
    /**
     * Cancel skips the permission request and goes straight on with the pending social login.
     * Confirm only asks for the storage permissions and starts no login itself.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (R.id.actCancel == view.getId()) {
                confirmDialogView.dismiss();
                // snsType was stored by the click that opened this dialog, which is how the
                // pending login is chosen here.
                if (AppConst.SNS_QQ.equalsIgnoreCase(snsType)) {
                    // A new Tencent instance is created only when the current session is not
                    // valid, the same rule the direct QQ click uses.
                    if (!mTencent.isSessionValid()) {
                        mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
                    }
                    qqLogin();

                } else if (AppConst.SNS_SINA_WEIBO.equalsIgnoreCase(snsType)) {
                    startAuth();
                }
            } else if (R.id.actConfirm == view.getId()) {
                confirmDialogView.dismiss();
                ActivityCompat.requestPermissions(LoginOptionsActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }
    };

    /**
     * Dispatches taps on the screen's views. The back, mobile, QQ, Weibo and email views act; the
     * other three image buttons have empty branches.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.mobileWrap == view.getId()) {
                // The "type" extra tells SignUpByMobileOrSnsActivity which sign-up mode to use.
                Bundle bundle = new Bundle();
                bundle.putString("type", AppConst.MOBILE);
                Intent intent = new Intent(context, SignUpByMobileOrSnsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.qqWrap == view.getId()) {
                snsType = AppConst.SNS_QQ;

                // If either storage permission is missing, the prompt is shown and the login waits
                // for the user's choice in confirmListener.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    popupConfirmWindow(context.getResources().getString(R.string.login_storage_hint));
                    return;
                }

                if (!mTencent.isSessionValid()) {
                    mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
                }

                qqLogin();
            } else if (R.id.weiboWrap == view.getId()) {
                snsType = AppConst.SNS_SINA_WEIBO;

                // Same storage check as for QQ; startAuth runs here only when both permissions are
                // already granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    popupConfirmWindow(context.getResources().getString(R.string.login_storage_hint));
                    return;
                }

                startAuth();
            } else if (R.id.emailWrap == view.getId()) {
                Intent intent = new Intent(context, SignUpActivity.class);
                startActivity(intent);
            } else if (R.id.dbBtn == view.getId()) {
            } else if (R.id.gkBtn == view.getId()) {
            } else if (R.id.zhBtn == view.getId()) {
            }
        }
    };
    /**
     * Weibo app settings built once by initSdk and registered with mWBAPI.
     */
    private AuthInfo mAuthInfo;  

    /**
     * Registers the app with the Weibo SDK using the key from AppConst.KVS, a redirect address and
     * the requested permission scopes. It must run before startAuth, so onCreate calls it.
     */
    private void initSdk() {
        mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "https://www.app-host.example/login", "email,direct_messages_read," + "direct_messages_write," + "friendships_groups_read," + "friendships_groups_write," + "statuses_to_me_read,follow_app_official_microblog," + "invitation_write");
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI.registerApp(this, mAuthInfo);
    }
    /**
     * Starts Weibo authorization. Only the success callback with a valid token leads on to the
     * server account check; errors and cancel just show a toast.
     */
    private void startAuth() {
        mWBAPI.authorize(findActivity(context), new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken token) {
                mAccessToken = token;
                mUsersAPI = new UsersAPI(context, AppConst.KVS.get(AppConst.WEIBO_AK), mAccessToken);
                if (mAccessToken.isSessionValid()) {
                    Toast.makeText(context, R.string.weibosdk_toast_auth_success, Toast.LENGTH_SHORT).show();

                    // The uid string from the token is parsed to a number and then reused both as
                    // openId and inside additionalInfo.
                    long uid = Long.parseLong(mAccessToken.getUid());
                    openId = "" + uid;

                    additionalInfo = "{\"id\":" + uid + "}";
                    checkAccount(openId);
                }
            }

            @Override
            public void onError(UiError error) {
                Toast.makeText(context, "微博授权出错", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(context, "微博授权取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the WeChat API handle, registers Weibo, creates the Tencent instance, wires every
     * clickable view to activityListener and builds the handler that receives account-check
     * results.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_options);


        wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
        
        //微博
        initSdk();

        //QQ
        mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());

        backBtnView = (ImageView) findViewById(R.id.backBtn);  
        backBtnView.setOnClickListener(activityListener);  

        mobileWrapView = (RelativeLayout) findViewById(R.id.mobileWrap);
        mobileWrapView.setOnClickListener(activityListener);  

        qqWrapView = (RelativeLayout) findViewById(R.id.qqWrap);
        qqWrapView.setOnClickListener(activityListener);

        weiboWrapView = (RelativeLayout) findViewById(R.id.weiboWrap);
        weiboWrapView.setOnClickListener(activityListener);

        emailWrapView = (RelativeLayout) findViewById(R.id.emailWrap);
        emailWrapView.setOnClickListener(activityListener);

        dbBtnView = (ImageView) findViewById(R.id.dbBtn);
        dbBtnView.setOnClickListener(activityListener);
        gkBtnView = (ImageView) findViewById(R.id.gkBtn);
        gkBtnView.setOnClickListener(activityListener);
        zhBtnView = (ImageView) findViewById(R.id.zhBtn);
        zhBtnView.setOnClickListener(activityListener);

        // Runs on the main thread with the reply that checkAccount's worker thread wrapped into a
        // Message.
        checkAccountHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Clearing the flag first lets a later checkAccount call go through, whatever
                    // the outcome of this reply.
                    AppConst.userState.setIsLogining(false);
                    Bundle data = msg.getData();
                    if (msg.what == LesConst.YES) {
                        long uid = Utils.toLongValue(data.getString(AppConst.USER_ID));
                        // A zero user id from the server leads to the sign-up offer. Cancel just
                        // closes this screen, while confirm passes the social data on to
                        // SignUpByMobileOrSnsActivity and then closes.
                        if (uid == 0) {
                            View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_social, null);
                            CommonDialog socialDialog = new CommonDialog(context, view);
                            TextView cancelTxt = (TextView) view.findViewById(R.id.cancelIt);
                            cancelTxt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    socialDialog.cancel();
                                    finish();
                                }
                            });

                            TextView confirmTxt = (TextView) view.findViewById(R.id.confirmIt);
                            confirmTxt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    socialDialog.cancel();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", AppConst.SNS);
                                    // These values are read when the user taps confirm, so
                                    // nickname holds whatever UserInfoUiListener has stored by
                                    // then.
                                    bundle.putString("sns_type", snsType);
                                    bundle.putString("open_id", openId);
                                    bundle.putString("nickname", nickname);
                                    bundle.putString("additional_info", additionalInfo);
                                    Intent intent = new Intent(context, SignUpByMobileOrSnsActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);

                                    finish();
                                }
                            });
                            socialDialog.show();
                        } else {
                            // A missing or empty user JSON skips setting the logged-in state but
                            // still shows the success toast, saves the uid and finishes. A JSON
                            // parse failure shows the failure toast and returns without finishing.
                            String user = data.getString("user");
                            if (!Utils.isNullOrEmpty(user)) {
                                try {
                                    JSONObject json = new JSONObject(user);
                                    String uname = json.getString("uname");
                                    String uphoto = json.getString("uphoto");
                                    int hasuphoto = Utils.toIntValue(json.getString("hasuphoto"));
                                    String uphone = json.getString("uphone");

                                    AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
                                } catch (Exception ex) {
                                    Toast.makeText(context, "很抱歉，登录失败！", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            Toast.makeText(context, getResources().getString(R.string.login_congras), Toast.LENGTH_SHORT).show();
                            // The uid is written as plain decimal text, e.g. 12345 becomes
                            // "12345".
                            Utils.saveFile("log_uid.skill.ini", uid + "");
                            finish();
                        }
                    } else {
                        // Any reply other than LesConst.YES is treated as failure. The server's
                        // error text is shown if present, otherwise a connection-unavailable
                        // message.
                        String errorMsg = msg.getData().getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, "很抱歉，登录失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private static Scope buildScope() {
        return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE, Scope.R_EMAILADDRESS);
    }

    /**
     * Routes activity results by snsType: to Tencent during a QQ login, otherwise to the base
     * class and the Weibo callback. The LinkedIn session manager receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (AppConst.SNS_QQ.equals(snsType) && mTencent != null) {
            mTencent.onActivityResult(requestCode, responseCode, data);
        } else {
            super.onActivityResult(requestCode, responseCode, data);
            // 微博授权回调
            mWBAPI.authorizeCallback(findActivity(context), requestCode, responseCode, data);
        }

        //linkedin
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, responseCode, data);
    }

    /**
     * Opens the social sign-up screen with the current nickname and an empty email. Unlike the
     * handler's confirm path, it passes no open id or sns_type.
     */
    private void redirectToSignup() {
        Bundle bundle = new Bundle();
        bundle.putString("nickname", nickname);
        bundle.putString("email", "");
        bundle.putString("type", AppConst.SNS);
        Intent intent = new Intent(context, SignUpByMobileOrSnsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /** QQ登录 */
    private void qqLogin() {
        // Asks QQ for the listed scopes; the result arrives in mTencentListener, a BaseUIListener.
        mTencent.login(this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends," + "upload_photo,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo", mTencentListener);
    }

    /** QQ分享 */
    private void qqShare() {
        // Builds the Qzone share bundle from the share title, message and image link.
        // ShareUiListener then triggers the account check.
        Bundle bundle = new Bundle();
        //分享的标题
        bundle.putString("title", apiShareTitle);
        //分享的消息摘要
        bundle.putString("summary", apiShareMsg);
        //这条分享消息被好友点击后的跳转URL
        bundle.putString("targetUrl", "http://www.app-host.example/images/share_android.png");
        bundle.putString("req_type", "1");

        ArrayList<String> array = new ArrayList<String>();
        array.add("http://www.app-host.example/images/share_android.png");
        bundle.putStringArrayList("imageUrl", array);

        mTencent.shareToQzone(this, bundle, new ShareUiListener());
    }

    /** QQ获取用户信息 */
    private void getQQUserInfo() {
        // Needs the token from a completed QQ login; the nickname is delivered to
        // UserInfoUiListener.
        UserInfo info = new UserInfo(context, mTencent.getQQToken());
        info.getUserInfo(new UserInfoUiListener());
    }

    /** QQ登录的监听器 */
    private class BaseUIListener implements IUiListener {
        /**
         * After a QQ login it stores the open id, then starts both the Qzone share and the
         * user-info request. These run independently, so the account check started by the share
         * may happen before the nickname arrives.
         */
        protected void doComplete(JSONObject values) {
            try {
                openId = values.getString("openid");

                //qq分享
                qqShare();

                //获取用户信息
                getQQUserInfo();
            } catch (Exception e) {
                Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        @Override
        public void onError(com.tencent.tauth.UiError e) {
            Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, "操作已取消", Toast.LENGTH_LONG).show();
        }
    }

    /** QQ获取用户信息的监听器 */
    private class UserInfoUiListener implements IUiListener {
        /**
         * Only the nickname is taken from the user-info reply; a missing field shows a toast and
         * leaves nickname unchanged.
         */
        protected void doComplete(JSONObject values) {
            try {
                nickname = values.getString("nickname");
            } catch (JSONException e) {
                Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        @Override
        public void onError(com.tencent.tauth.UiError e) {
            Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, "操作已取消", Toast.LENGTH_LONG).show();

        }
    }

    /** QQ分享的监听器 */
    private class ShareUiListener implements IUiListener {
        /**
         * The account check runs when the share completes and also when it is cancelled, so the QQ
         * login proceeds either way; only a share error stops it.
         */
        protected void doComplete(JSONObject values) {
            checkAccount(openId);
        }

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        @Override
        public void onError(com.tencent.tauth.UiError e) {
            Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            checkAccount(openId);
        }
    }

    /**
     * Queries the server for the account linked to openId on a new thread. The result is handled
     * in checkAccountHandler.
     */
    private void checkAccount(final String openId) {
        // While a check is in flight the flag stays true, so repeated calls return without sending
        // a second request until the handler clears it.
        if (AppConst.userState.getIsLogining()) {
            return;
        }

        try {
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("open_id", openId);

                    // The network call runs off the main thread. The reply text is converted by
                    // MsgWrapper into the Message's what and data, which the handler reads.
                    String jsonMsg = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/social/check");
                    Message msg = new Message();
                    MsgWrapper.wrap(jsonMsg, msg);
                    checkAccountHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the thread is started, not before, so the guard above only blocks calls made
        // after this line.
        AppConst.userState.setIsLogining(true);
    }

    private void setUpdateState() {}
}
