/*
 * Hosts five child screens in a TabHost and drives them from a row of radio buttons, while
 * onCreate also starts background jobs whose results come back through Handlers built on the UI
 * thread. One job pulls app config, which can raise an update dialog and fills API keys,
 * categories, certification and pay info. Another job either fetches new-message counts or, when
 * no user is logged in, runs a silent login. A third, when asked by the launching intent, uploads
 * pending profile photos. The update path downloads an APK with a progress bar, installs it only
 * if its package name and signatures match the installed app, and shares state through static
 * fields and AppConst.userState.
 */
package com.xyz.skill;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.skill.product.ProductActivity;
import com.xyz.skill.product.TaskActivity;
import com.xyz.skill.profile.AddUserPhotoActivity;
import com.xyz.skill.profile.MyInteractionListActivity;
import com.xyz.skill.profile.ProfileHomeActivity;
import com.xyz.skill.profile.order.match.MatchOrdersActivity;
import com.xyz.skill.tweet.TweetHomeActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a TabActivity, each tab's content is a separate activity started from the intents built in
 * initPage.
 */
public class TabMainActivity extends TabActivity {
	/**
	 * The four static fields are filled by showUpdateDialog from the split update string and read
	 * later by mainActivityListener when the user answers the dialog.
	 */
	private static String newAppVersionUrl;
	private static String newAppVersion;
	private static String newVersionDesc;
	/**
	 * Passed to Utils.dateAfter when the user declines an update; the resulting time is stored so
	 * the dialog stays hidden until then.
	 */
	private static int newAppVersionChkInterval;
	
	/**
	 * Kept so the background threads can pass an activity context to RequestWS and the package
	 * manager calls.
	 */
	private Context context = this;
	
	/**
	 * Created lazily on the first showUpdateDialog call and reused for later calls.
	 */
	protected CommonDialog versionUdpDialogView;

	private TabHost tabHost;

	/**
	 * Content intents for tags tab0 to tab4 in this order; they must exist before initTab adds the
	 * tabs.
	 */
	private Intent intent0;
	private Intent intent1;
	private Intent intent2;
	private Intent intent3;
	private Intent intent4;
	
	/**
	 * initTab and pickTab cast every child of this group to RadioButton, and initTab selects a
	 * child by tab index, so child order must match tag order.
	 */
	private RadioGroup tabsGroupView;
	private RadioButton homeTabView;
	private RadioButton worldTabView;
	private RadioButton msgTabView;
	private RadioButton orderTabView;
	private RadioButton mineTabView;
	
	private CommonDialog newMsgConfirmDialogView;
	
	/**
	 * Shown while profile photos upload; dismissed either by photoHandler or by the failure paths
	 * in PhotoUploadTask.onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Tag of the tab to open first, taken from the "tab" extra; initTab turns it into the
	 * radio-button index.
	 */
	private String tab = "tab0";
	
	/* CurrIndex: 0 首页，1 世界，2 messages，3 orders, 4 我的 */
	private int currIndex = 0;
	
	/**
	 * Every handler is a MessageHandler built in onCreate on the main thread, so handleMessage
	 * runs there and may touch views.
	 */
	private Handler msgHandler;
	
	private Handler respAppVersionHandler;
	private Handler photoHandler;
	private Handler silentLoginHandler;
	
	/**
	 * Set from the "add_photo" extra; LesConst.YES together with queued photos starts the upload
	 * in onCreate.
	 */
	private int addPhoto = LesConst.NO;

	/**
	 * The views must be looked up by initPage before any handler reaches msgTabView or
	 * mineTabView, and each handler is assigned before the thread that posts to it starts, except
	 * photoHandler, which is reached only after the upload task finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main);
		
		Intent intent = this.getIntent();
		if (intent != null) {
			// A missing extra falls back to "tab0" and a missing "add_photo" to LesConst.NO.
			tab = Utils.toStringValue(intent.getStringExtra("tab"), "tab0");
			addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), LesConst.NO);
			
			String action = intent.getAction();
			// For a VIEW deep link, target=product with a non-empty item_id opens a product screen
			// on top of the tabs, which are still built below it; item_type equal to AppConst.TASK
			// picks TaskActivity, any other value ProductActivity.
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();
				String target = uri.getQueryParameter("target");
				String productId = uri.getQueryParameter("item_id");
				String productType = uri.getQueryParameter("item_type");
				if ("product".equalsIgnoreCase(target) && !Utils.isNullOrEmpty(productId)) {
					Bundle productExtras = new Bundle();
					productExtras.putString("pro_id", productId);
					Intent proIntent = null;
					if (AppConst.TASK.equalsIgnoreCase(productType)) {
						proIntent = new Intent(context, TaskActivity.class);
					} else {
						proIntent = new Intent(context, ProductActivity.class);
					}
					proIntent.putExtras(productExtras);
					startActivity(proIntent);
				}
	        }
		}
		
		initPage();
		
		// The upload starts only when the flag is YES and AddUserPhotoActivity.userPhotos holds at
		// least one entry, so uploadPhotos never sees an empty map from here.
		if (addPhoto == LesConst.YES && AddUserPhotoActivity.userPhotos.size() > 0) {
			uploadPhotosRunnable();
			mProgressDialog = ProgressDialog.show(this, null, this.getResources().getString(R.string.PIC_UPLOADING));
		}
		
		// Only a LesConst.YES status applies the config; any exception while applying it is
		// swallowed.
		respAppVersionHandler = new MessageHandler() {
			public void handleMessage(android.os.Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					
					if (status == LesConst.YES) {
						udpAppConfig(data);
					}
				} catch (Exception e) {}
			}
		};
		
		PullAppVersionThread pullAppVersionThread = new PullAppVersionThread();
		pullAppVersionThread.start();
		
		// Handles the reply from FinishThread: on success it clears the static photo state and
		// restarts this activity on tab4; on failure a non-empty LOGGED_IN value selects the
		// not-logged-in toast, any other failure the upload-failed toast.
		photoHandler = new MessageHandler() {
			public void handleMessage(android.os.Message msg) {
				try {
					mProgressDialog.dismiss();
					
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						Toast.makeText(TabMainActivity.this, TabMainActivity.this.getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
						AddUserPhotoActivity.userPhotos.clear();
						AddUserPhotoActivity.userPhotoIds = null;
						
						Bundle proExtras = new Bundle();
						proExtras.putString("tab", "tab4");
						Intent mineTabIntent = new Intent(TabMainActivity.this, TabMainActivity.class);
						mineTabIntent.putExtras(proExtras);
						startActivity(mineTabIntent);
					} else {
						String loginHint = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginHint)) {
							Toast.makeText(TabMainActivity.this, TabMainActivity.this.getResources().getString(R.string.NOT_LOGGED_IN), Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(TabMainActivity.this, TabMainActivity.this.getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(TabMainActivity.this, TabMainActivity.this.getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				}
			};
		};
		
		// Stores the stats JSON on userState first, then appends the big_dot string in red to the
		// Messages or Me label when msg_count or sys_msg_count is above zero; for example
		// msg_count "3" marks Messages and sys_msg_count "0" leaves Me plain.
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status != LesConst.YES) return;
					
					String stats = data.getString("stats");
					if (Utils.isNullOrEmpty(stats))  return;
					
					try {
						JSONObject statsObj = new JSONObject(stats);
						AppConst.userState.setStatsObj(statsObj);
						
						// getString throws when a key is missing; the inner catch then leaves the
						// labels unchanged, though the stats object is already stored.
						int msgCount = Utils.toIntValue(statsObj.getString("msg_count"));
						int sysMsgCount = Utils.toIntValue(statsObj.getString("sys_msg_count"));
						
						if (msgCount > 0) {
							msgTabView.setText(Html.fromHtml(getResources().getString(R.string.msgs) + " <font color=\"#ff0000\">" + getResources().getString(R.string.big_dot) + "</font>"));
						} else {
							msgTabView.setText(Html.fromHtml(getResources().getString(R.string.msgs)));
						}
						
						if (sysMsgCount > 0) {
							mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me) + " <font color=\"#ff0000\">" + getResources().getString(R.string.big_dot) + "</font>"));
						} else {
							mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me)));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {}
			};
		};
		
		// Clears the logining flag as its first step, so the flag is reset whether the reply
		// succeeds, fails or fails to parse.
		silentLoginHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					AppConst.userState.setIsLogining(false);
					
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						String user = data.getString("user");
						if (Utils.isNullOrEmpty(user)) return;
						
						JSONObject userObj = new JSONObject(user);
						// An unparsable uid becomes 0.
						long uid = Utils.toLongValue(userObj.getString("uid"), 0l);
						String uname = userObj.getString("uname");
						String uphoto = userObj.getString("uphoto");
						int hasUserPhoto =  Utils.toIntValue(userObj.getString("hasuphoto"));
						String uphone = userObj.getString("uphone");
						String tags = userObj.getString("tags");
						// Login state is set before tags, membership and block lists are read, so
						// a missing later key still leaves the user logged in with those fields
						// untouched.
						AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasUserPhoto, uphone);
						
						if (!Utils.isNullOrEmpty(tags)) {
							JSONArray tagsArray = new JSONArray(tags);
							AppConst.userState.setTagsSet(tagsArray);
						}
						
						int isMember = Utils.toIntValue(userObj.getString("is_member"));
						String membershipExpire = userObj.getString("membership_expire");
						AppConst.userState.setIsMember(isMember);
						AppConst.userState.setMembershipExpires(membershipExpire);
						
						String blockers = userObj.getString("blockers");
						String blackList = userObj.getString("black_list");
						AppConst.userState.setBlockers(blockers);
						AppConst.userState.setBlackList(blackList);
					}

				} catch (Exception e) {}
			}
		};
		
		// A logged-in user gets message stats; otherwise a silent login runs, and onResume may
		// start another one, which is why silentLogin only sends a request when startLogining
		// returns true.
		if (AppConst.userState.isLoggedIn()) {
			MessageThread msgThread = new MessageThread();
			msgThread.start();
		} else {
			SilentLoginThread loginThread = new SilentLoginThread();
			loginThread.start();
		}
	}
	
	/**
	 * Runs the config request off the UI thread and hands the wrapped reply to
	 * respAppVersionHandler.
	 */
	class PullAppVersionThread extends Thread {
		@Override
		public void run() {
			// If the request throws, the message is sent without MsgWrapper having filled it.
			android.os.Message msg = new android.os.Message();
			pullAppVersionData(msg, 0);
			respAppVersionHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts mode=AppConst.APP_ID to /app/pullconfig; MsgWrapper.wrap fills the message status and
	 * bundle from the reply.
	 */
	private void pullAppVersionData(android.os.Message msg, int type) {
		try {
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("mode", AppConst.APP_ID);
			
			String version_info = new RequestWS().request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/app/pullconfig");
			MsgWrapper.wrap(version_info, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The three values inside app_version_info share one try block, so a missing versionUdpInfo
	 * key throws before the Weibo and Weixin values are stored; catsInfo, user_cert and pay_info
	 * are each handled independently after it.
	 */
	private void udpAppConfig(Bundle data) {
		String versionInfo = data.getString("app_version_info");
		if (!Utils.isNullOrEmpty(versionInfo)) {
			try {
				JSONObject version_info_obj = new JSONObject(versionInfo);
				String versionUdpInfo =version_info_obj.getString("versionUdpInfo");
				updateVersion(versionUdpInfo);
				
				String weiboApiInfo = version_info_obj.getString("weiboApiInfo");
				if (weiboApiInfo != null) {
					storeWeiboApi(weiboApiInfo);
				}
				
				String weixinApiInfo = version_info_obj.getString("weixinApiInfo");
				if (weixinApiInfo != null) {
					storeWeixinApi(weixinApiInfo);
				}
			} catch (Exception e) {}
		}
		
		String catsInfo = data.getString("catsInfo");
		if (!Utils.isNullOrEmpty(catsInfo)) {
			storeCatsInfo(catsInfo);
		}
		
		String userCert = data.getString("user_cert");
		if (!Utils.isNullOrEmpty(userCert)) {
			AppConst.userState.setUserCert(Utils.toIntValue(userCert));
		}
		
		String payInfo = data.getString("pay_info");
		if (!Utils.isNullOrEmpty(payInfo)) {
			try {
				JSONObject payInfoObj = new JSONObject(payInfo);
				AppConst.userState.setPayInfoObj(payInfoObj);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * 更新版本信息
	 */
	public void updateVersion(String versionUdpInfo){
		// The update string is split by LesConst.VALUE_SP into version name, download URL,
		// description and check interval; the dialog is shown when the first field differs from
		// the installed versionName and either no postpone time is stored or the current time has
		// passed it.
		if (Utils.isNullOrEmpty(versionUdpInfo)) return;
		try {
			String old_version = getVersionName();
			String[] versions = versionUdpInfo.split(LesConst.VALUE_SP);
			
			String chkTime = Utils.readTxtFile("appv.skill.ini");
			// This is a string comparison, not an ordering, so any differing version name, older
			// or newer, qualifies; a null installed version also counts as different.
			if (!versions[0].equals(old_version)) {
				boolean showUdpDialog = false;
				
				if (Utils.isNullOrEmpty(chkTime)) {
					showUdpDialog = true;
				} else {
					Date curr = new Date();
					if (curr.getTime() > Utils.toLongValue(chkTime)) {
						showUdpDialog = true;
					}
				}
				
				if (showUdpDialog) {
					showUpdateDialog(versionUdpInfo);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * 获取版本号
	 * @return 当前应用版本号
	 */
	public String getVersionName(){
		// Returns null when the package lookup fails.
		try {
			String pkName = getPackageName();
			return getPackageManager().getPackageInfo(pkName,0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Cancel stores the next check time, the current time moved by newAppVersionChkInterval, in
	 * appv.skill.ini; confirm starts the download from the URL saved by showUpdateDialog.
	 */
	protected View.OnClickListener mainActivityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (R.id.actCancel == v.getId()) {
				versionUdpDialogView.cancel();
				
				Utils.saveFile("appv.skill.ini", "" + Utils.dateAfter(new Date(), newAppVersionChkInterval).getTime());
			} else if (R.id.actConfirm == v.getId()) {
				versionUdpDialogView.cancel();
				
				downloadNewApp(newAppVersionUrl);
			}
		}
	};
	
	/**
	 * Needs at least four fields after the split; fewer throw an index exception, which the caller
	 * updateVersion swallows.
	 */
	protected void showUpdateDialog(String versionUdpInfo) {
		String[] versions = versionUdpInfo.split(LesConst.VALUE_SP);
		newAppVersion = versions[0];
		newAppVersionUrl = versions[1];
		newVersionDesc = versions[2];
		newAppVersionChkInterval = Utils.toIntValue(versions[3]);
		
		View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (this.versionUdpDialogView == null) {
			this.versionUdpDialogView = new CommonDialog(context, dialogView);
		}
		
		((TextView) this.versionUdpDialogView.findViewById(R.id.pageTitle)).setText("发现新版本");
		
		// The description is rendered as HTML with AppTagHandler for tags Html does not handle
		// itself.
		String tips = "<h5>更新功能：</h5>" + newVersionDesc;
		((TextView) this.versionUdpDialogView.findViewById(R.id.tipText)).setText(Html.fromHtml(tips, null, new AppTagHandler()));
		
		TextView cancelAction = ((TextView) this.versionUdpDialogView.findViewById(R.id.actCancel));
		cancelAction.setText(getResources().getString(R.string.no_udp));
		cancelAction.setOnClickListener(mainActivityListener);
		
		TextView confirmAction = ((TextView) this.versionUdpDialogView.findViewById(R.id.actConfirm));
		confirmAction.setText(getResources().getString(R.string.udp));
		confirmAction.setOnClickListener(mainActivityListener);
		
		this.versionUdpDialogView.show();
	}
	
	/**
	 * Shows a horizontal progress dialog on the UI thread, then downloads, waits three seconds,
	 * starts the install and dismisses the dialog on a worker thread.
	 */
	protected void downloadNewApp(String apkUrl) {
		final ProgressDialog mpDialog = new ProgressDialog(this);//定义下载框
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置下载框样式为长方块
		mpDialog.setMessage("正在下载更新");
		
		mpDialog.show();//显示下载
		
		new Thread() {
			//新线程下载，否则阻塞
			public void run() {
				try {
					File file = getFileFromServer(apkUrl, mpDialog);
					sleep(3000);
					prepareInstall(file);
					
					mpDialog.dismiss();
				} catch (Exception e) {
					// On any failure the exception message is saved to skill.udp.err.ini and a
					// toast is posted back to the UI thread; a null file from unmounted storage
					// also ends here, because getInstallApkIntent calls a method on it.
					Utils.saveFile("skill.udp.err.ini", e.getMessage());
					mpDialog.dismiss();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(TabMainActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
	
	/** 
	 * 从服务器中下载文件 
	 */ 
	public static File getFileFromServer(String apkUrl, ProgressDialog mpDialog) throws Exception { 
		//如果相等的话表示当前的sdcard挂载在手机上并且是可用的 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
			// Returns null without any network call when external storage is not mounted;
			// otherwise both timeouts are thirty seconds.
			URL url = new URL(apkUrl); 
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
			conn.setConnectTimeout(30 * 1000); 
			conn.setReadTimeout(30 * 1000); 
			//获取到文件的大小 
			mpDialog.setMax(conn.getContentLength());
			
			// getContentLength returns -1 when the server sends no length, and that value becomes
			// the progress maximum.
			InputStream apkStream = conn.getInputStream();
			//创建一个Apk缓冲文件
			File apkFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "skilludp.apk"); 
			
			// The current-millis prefix gives each download its own file in external storage.
			FileOutputStream fos = new FileOutputStream(apkFile);
			
			
			
			BufferedInputStream bis = new BufferedInputStream(apkStream); 
			byte[] buffer = new byte[1024]; 
			int len  = 0;
			//当前读取的长度
			int progress = 0;
			
			//写入输出流
			try {
				// Reads up to 1024 bytes at a time and reports the running total; for example,
				// reads of 1024, 1024 and 952 bytes move progress to 1024, 2048 and 3000.
				while ((len = bis.read(buffer)) != -1) { 
					fos.write(buffer, 0, len);
					progress += len;
					mpDialog.setProgress(progress);
				} 
			} finally {
				//关闭文件流
				fos.close();
				bis.close(); 
				apkStream.close();
			}
			
			return apkFile; 
		} else { 
			return null; 
		} 
	} 
	
	/** 
	 * 准备安装新版本的应用 
	 */ 
	private void prepareInstall(File file) { 
		//Android 8.0 及以上需要允许安装未知来源应用
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			boolean installAllowed = this.context.getPackageManager().canRequestPackageInstalls();
			// Records the permission result in skill.udp.installAllowed.ini.
			Utils.saveFile("skill.udp.installAllowed.ini", "" + installAllowed);
			if (!installAllowed) {
				//处理调到系统设置页面 设置“未知应用来源”
				Intent packageIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + this.context.getPackageName()));  
				packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(packageIntent);
				
				this.installApk(file);
			} else {
				this.installApk(file);
			}
		} else {
			this.installApk(file);
		}
	}
	
	/**
	 * Starts nothing when getInstallApkIntent returns null, that is for a missing file or a
	 * signature mismatch.
	 */
	private void  installApk(File file) {
		Intent installIntent = getInstallApkIntent(file);
		if (installIntent != null) {
			this.context.startActivity(installIntent);
		}
	}
	
	/**
	 * Builds an ACTION_VIEW intent for the APK MIME type; above SDK 23 it uses a FileProvider
	 * content URI under authority com.xyz.skill.provider with a read grant, and a plain file URI
	 * otherwise.
	 */
	private Intent getInstallApkIntent(File file) {
        if (!file.exists()) {
            return null;
        }
        if (!isSignedLikeInstalledApp(file)) {
            return null;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT > 23) {
            Uri contentUri = FileProvider.getUriForFile(this.context, "com.xyz.skill.provider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        return intent;
    }

	/**
	 * Accepts the archive only if it parses, carries at least one signature, has this app's
	 * package name and has a signature array equal, element by element and in order, to the
	 * installed app's; any exception yields false.
	 */
	private boolean isSignedLikeInstalledApp(File file) {
		try {
			PackageManager pm = this.context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null && installedInfo.signatures.length > 0
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the categories as a JSON array into userState; malformed JSON is logged and ignored.
	 */
	public void storeCatsInfo(String catsInfo) {
		try {
			JSONArray catsArray = new JSONArray(catsInfo);
			AppConst.userState.setCatsSet(catsArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects token URL, AK and AS in that order; with only two fields the first two are stored
	 * before the index exception is caught.
	 */
	public void storeWeiboApi(String weiboApiInfo) {
		try {
			String wApis[] = weiboApiInfo.split(LesConst.VALUE_SP);
			if (wApis.length > 0) {
				AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, wApis[0]);
				AppConst.KVS.put(AppConst.WEIBO_AK, wApis[1]);
				AppConst.KVS.put(AppConst.WEIBO_AS, wApis[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects two fields in order, AK then AS.
	 */
	public void storeWeixinApi(String weixinApiInfo) {
		try {
			String wApis[] = weixinApiInfo.split(LesConst.VALUE_SP);
			if (wApis.length > 0) {
				AppConst.KVS.put(AppConst.WEIXIN_AK, wApis[0]);
				AppConst.KVS.put(AppConst.WEIXIN_AS, wApis[1]);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches message stats off the UI thread and posts the wrapped reply to msgHandler.
	 */
	class MessageThread extends Thread {
		@Override
		public void run() {
			android.os.Message msg = new android.os.Message();
			pullMsgData(msg);
			msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * silentLogin starts its own thread, so this one ends right after.
	 */
	class SilentLoginThread extends Thread {
		@Override
		public void run() {
			silentLogin();
		}
	}
	
	/**
	 * The previous last-login time is read and overwritten with the current time before the
	 * request, so the next call sends this call's time even if this request fails; on first run no
	 * last_login parameter is sent.
	 */
	private void pullMsgData(android.os.Message msg) {
		try {
			String lastLogin = Utils.readFile("last_login.skill.ini");
			Utils.saveFile("last_login.skill.ini", Utils.getCurrentTime());
			
			Map<String, String> postParams = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(lastLogin)) {
				postParams.put("last_login", lastLogin);
			}
			
			String resp = new RequestWS().request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/my_new_msgs_stats");
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recolors the buttons, then maps each button id to currIndex 0 to 4 and the matching tag, for
	 * example orderTab to 3 and "tab3".
	 */
	private class TabClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			pickTab(v.getId());
			
			switch (v.getId()) {
				case R.id.homeTab:
					currIndex = 0;
					tabHost.setCurrentTabByTag("tab" + currIndex);
					break;
				case R.id.worldTab:
					currIndex = 1;
					tabHost.setCurrentTabByTag("tab" + currIndex);
					break;
				case R.id.msgTab:
					currIndex = 2;
					tabHost.setCurrentTabByTag("tab" + currIndex);
					// Marks messages as seen, which lets onResume drop the red dot from the
					// Messages label.
					AppConst.userState.setMessageChecked(true);
					break;
				case R.id.orderTab:
					currIndex = 3;
					tabHost.setCurrentTabByTag("tab" + currIndex);
					break;
				case R.id.mineTab:
					currIndex = 4;
					tabHost.setCurrentTabByTag("tab" + currIndex);
					break;
			}
		}
	}
	
	/**
	 * Runs finishData and posts its message to photoHandler; the Looper is quit before loop(), so
	 * loop() returns at once and the thread ends.
	 */
	class FinishThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			
			android.os.Message msg = new android.os.Message();
			finishData(msg);
			photoHandler.sendMessage(msg);
			
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}
	
	/**
	 * Always adds the user id as log_ui; the name and password from log_ui.skill.ini, split by
	 * LesConst.OBJECT_SP and UTF-8 decoded with "" as default, are added only when both are
	 * non-empty.
	 */
	private void addLoggedUser(Map<String, String> postParams) {
		long userId = AppConst.userState.getUserId();
		
		postParams.put("log_ui", userId + "");
		
		String unamePsw = Utils.readTxtFile("log_ui.skill.ini");
		String uname = "";
		String upsw = "";
		
		if (!Utils.isNullOrEmpty(unamePsw)) {
			String[] loginfo = unamePsw.split(LesConst.OBJECT_SP);
			uname = Utils.decodeUTF8(loginfo[0], "");
			
			if (loginfo.length > 1) {
				upsw = Utils.decodeUTF8(loginfo[1], "");
			}
		}
		
		if (!Utils.isNullOrEmpty(uname) && !Utils.isNullOrEmpty(upsw)) {
			postParams.put("cookie_un", uname);
			postParams.put("cookie_up", upsw);
		}
	}
	
	/**
	 * Reaches here only after onPostExecute has set a non-null userPhotoIds, which is sent as
	 * photo_ids to /profile/updatephotos.
	 */
	private void finishData(android.os.Message msg) {
		try {
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("photo_ids", AddUserPhotoActivity.userPhotoIds + "");
			
			String resp = new RequestWS().request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/updatephotos");
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * uploadPhotos runs on this worker thread after Looper.prepare; the looper is quit before
	 * loop(), so the thread ends once uploadPhotos returns.
	 */
	private void uploadPhotosRunnable() {
		try {
			Thread uploadThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			};
			
			uploadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the photo paths out of the userPhotos keys and passes them with a trailing "0" as
	 * varargs; counts other than 1 to 9 start no task.
	 */
	private void uploadPhotos() {
		try {
			PhotoUploadTask task = new PhotoUploadTask();
			List<String> photoUrlList = new ArrayList<String>();
			for (String pUrl : AddUserPhotoActivity.userPhotos.keySet()) {
				photoUrlList.add(pUrl);
			}
			
			int photoSize = photoUrlList.size();
			if (photoSize == 1) {
				task.execute(photoUrlList.get(0), "0");
			} else if (photoSize == 2) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), "0");
			} else if (photoSize == 3) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), photoUrlList.get(2), "0");
			} else if (photoSize == 4) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), photoUrlList.get(2), photoUrlList.get(3), "0");
			} else if (photoSize == 5) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), photoUrlList.get(2), photoUrlList.get(3), photoUrlList.get(4), "0");
			} else if (photoSize == 6) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), photoUrlList.get(2), photoUrlList.get(3), photoUrlList.get(4), photoUrlList.get(5), "0");
			} else if (photoSize == 7) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), photoUrlList.get(2), photoUrlList.get(3), photoUrlList.get(4), photoUrlList.get(5), photoUrlList.get(6), "0");
			} else if (photoSize == 8) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), photoUrlList.get(2), photoUrlList.get(3), photoUrlList.get(4), photoUrlList.get(5), photoUrlList.get(6), photoUrlList.get(7), "0");
			} else if (photoSize == 9) {
				task.execute(photoUrlList.get(0), photoUrlList.get(1), photoUrlList.get(2), photoUrlList.get(3), photoUrlList.get(4), photoUrlList.get(5), photoUrlList.get(6), photoUrlList.get(7), photoUrlList.get(8), "0");
			}
		} catch (Exception e) {
			Toast.makeText(this, TabMainActivity.this.getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * resultSet is handed to sendParamsPosts, and onPostExecute reads its first entry as the
	 * uploaded photo ids.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		
		private List<String> resultSet;
		
		public PhotoUploadTask() {
			this.resultSet = new ArrayList<String>();
		}
		
		/* 在后台执行照片上传，最后一个参数不是照片路径 */
		@Override
		protected String doInBackground(String... params) {
			List<File> files = new ArrayList<File>();
			int pSize = params.length;
			
			// The bound pSize - 1 skips the trailing "0"; for two photos params has length 3 and
			// idx takes 0 and 1, and paths that are not regular files are dropped.
			for (int idx = 0 ; idx < pSize - 1; idx++ ) {
				File photoFile = new File(params[idx]);
				if (photoFile.isFile()) {
					files.add(photoFile);
				}
			}
			
			Map<String, String> postParams = new HashMap<String, String>();
			addLoggedUser(postParams);
			
			MessageHelper msgHelper = new MessageHelper(TabMainActivity.this);
			return msgHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", files, postParams, resultSet);
		}
		
		//运行在主线程  
		@Override  
		protected void onPreExecute() {
		}  
		
		//主线程  
		@Override  
		protected void onPostExecute(String result) {
			// A "0" result with a first resultSet entry stores that entry as userPhotoIds and
			// starts FinishThread; a "0" result with an empty resultSet, or any other result,
			// shows the failure toast and closes the dialog.
			if ("0".equals(result)) {
				String userPhotoIds = null;
				if (this.resultSet.size() > 0) {
					userPhotoIds = this.resultSet.get(0);
				}
				
				AddUserPhotoActivity.userPhotoIds = userPhotoIds;
				if (userPhotoIds == null) {
					Toast.makeText(TabMainActivity.this, TabMainActivity.this.getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
					
					return;
				}
				
				FinishThread finishThread = new FinishThread();
				finishThread.start();
			} else {
				Toast.makeText(TabMainActivity.this, TabMainActivity.this.getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Empty base whose handleMessage the anonymous subclasses in onCreate override.
	 */
	protected static class MessageHandler extends Handler {
		public void handleMessage(Message msg) {}
	}
	
	/**
	 * The intents must exist and init must find the views before initTab adds tabs and reads
	 * tabsGroupView.
	 */
	private void initPage() {
		intent0 = new Intent(this, TweetHomeActivity.class);
		intent1 = new Intent(this, TxHomeActivity.class);
		intent2 = new Intent(this, MyInteractionListActivity.class);
		intent3 = new Intent(this, MatchOrdersActivity.class);
		intent4 = new Intent(this, ProfileHomeActivity.class);
		
		init();
		initTab();
	}
	
	private void init() {
		tabsGroupView = (RadioGroup) this.findViewById(R.id.tabsGroup);
		
		homeTabView = (RadioButton) this.findViewById(R.id.homeTab);
		worldTabView = (RadioButton) this.findViewById(R.id.worldTab);
		msgTabView = (RadioButton) this.findViewById(R.id.msgTab);
		orderTabView = (RadioButton) this.findViewById(R.id.orderTab);
		mineTabView = (RadioButton) this.findViewById(R.id.mineTab);
		
		homeTabView.setOnClickListener(new TabClickListener());
		worldTabView.setOnClickListener(new TabClickListener());
		msgTabView.setOnClickListener(new TabClickListener());
		orderTabView.setOnClickListener(new TabClickListener());
		mineTabView.setOnClickListener(new TabClickListener());
	}
	
	/**
	 * Colors the button whose id equals tabNo with app_color and all others grey.
	 */
	private void pickTab(int tabNo) {
		int childCount = this.tabsGroupView.getChildCount();
		
		for (int idx = 0; idx < childCount; idx++) {
			RadioButton tabView = (RadioButton) this.tabsGroupView.getChildAt(idx);
			if (tabView.getId() == tabNo) {
				tabView.setTextColor(getResources().getColor(R.color.app_color));
			} else {
				tabView.setTextColor(getResources().getColor(R.color.grey));
			}
		}
	}
	
	private void initTab() {
		this.tabHost = this.getTabHost();
		tabHost.addTab(this.tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(intent0));
		tabHost.addTab(this.tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(intent1));
		tabHost.addTab(this.tabHost.newTabSpec("tab2").setIndicator("tab2").setContent(intent2));
		tabHost.addTab(this.tabHost.newTabSpec("tab3").setIndicator("tab3").setContent(intent3));
		tabHost.addTab(this.tabHost.newTabSpec("tab4").setIndicator("tab4").setContent(intent4));
		
		// An empty tab extra falls back to "tab0".
		if (Utils.isNullOrEmpty(tab)) tab = "tab0";
		
		tabHost.setCurrentTabByTag(tab);
		
		int childCount = this.tabsGroupView.getChildCount();
		for (int idx = 0; idx < childCount; idx++) {
			RadioButton child = (RadioButton) this.tabsGroupView.getChildAt(idx);
			child.setChecked(false);
		}
		
		// Strips "tab" and parses the rest, so "tab3" gives index 3, and an unparsable rest falls
		// back to 0.
		String tabIdx = tab.replace("tab", "");
		int tabIndex = Utils.toIntValue(tabIdx, 0);
		
		RadioButton tabView = (RadioButton) this.tabsGroupView.getChildAt(tabIndex);
		tabView.setChecked(true);
		
		final Handler handler = new Handler();
		final Runnable runnableTab = new Runnable() {
			public void run() {
				try {
					tabsGroupView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// The radio group's VISIBLE state is posted after 2000 ms when opening on tab0 and after
		// 100 ms otherwise.
		if ("tab0".equals(tab)) {
			handler.postDelayed(runnableTab, 2000);
		} else {
			handler.postDelayed(runnableTab, 100);
		}
	}
	
	/**
	 * Sends a request only when a name and password are both present, or a stored puid exists, and
	 * startLogining returns true; each non-empty value is added and the reply goes to
	 * silentLoginHandler.
	 */
	protected void silentLogin() {
		try {
			Thread silentLoginThread = new Thread() {
				public void run() {
					String username = null;
					String password = null;
					
					String unamePsw = Utils.readTxtFile("log_ui.skill.ini");
					if (!Utils.isNullOrEmpty(unamePsw)) {
						String[] loginfo = unamePsw.split(LesConst.OBJECT_SP);
						
						username = Utils.decodeUTF8(loginfo[0]);
						
						if (loginfo.length > 1) 
							password = Utils.decodeUTF8(loginfo[1]);
					}
					
					String puid = Utils.readTxtFile("log_uid.skill.ini");
					
					Map<String, String> postParams = new HashMap<String, String>();
					RequestWS _wsApi = new RequestWS();
					
					// For example, a stored name without password and no puid sends nothing.
					if ((!Utils.isNullOrEmpty(username) && !Utils.isNullOrEmpty(password)) || !Utils.isNullOrEmpty(puid)) {
						if (AppConst.userState.startLogining()) {
							if (!Utils.isNullOrEmpty(username)) postParams.put("name", username);
							if (!Utils.isNullOrEmpty(password)) postParams.put("pass", password);
							if (!Utils.isNullOrEmpty(puid)) postParams.put("puid", puid);
							
							String userInfo = _wsApi.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
							
							Message msg = new Message();
							MsgWrapper.wrap(userInfo, msg);
							
							silentLoginHandler.sendMessage(msg);
						}
					}
				}
			};
			
			silentLoginThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike msgHandler, the red dot here also depends on the checked flags: msg_count 2 with
	 * messages already checked shows a plain label, while sys_msg_count 1 with system messages
	 * unchecked marks the Me label.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!AppConst.userState.isLoggedIn()) {
			SilentLoginThread loginThread = new SilentLoginThread();
			loginThread.start();
		}
		
		try {
			JSONObject statsObj = AppConst.userState.getStatsObj();
				
			if (statsObj != null) {
				int msgCount = Utils.toIntValue(statsObj.getString("msg_count"));
				int sysMsgCount = Utils.toIntValue(statsObj.getString("sys_msg_count"));
				
				boolean msgChecked = !(msgCount > 0 && !AppConst.userState.getMessageChecked());				
				boolean sysMsgChecked = !(sysMsgCount > 0 && !AppConst.userState.getSysMessageChecked());
				
				if (msgChecked) {
					msgTabView.setText(Html.fromHtml(getResources().getString(R.string.msgs)));
				} else {
					msgTabView.setText(Html.fromHtml(getResources().getString(R.string.msgs) + " <font color=\"#ff0000\">" + getResources().getString(R.string.big_dot) + "</font>"));
				}
				
				if (sysMsgChecked) {
					mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me)));
				} else {
					mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me) + " <font color=\"#ff0000\">" + getResources().getString(R.string.big_dot) + "</font>"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
