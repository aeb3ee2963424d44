/*
 * Base activity that gives screens shared dialogs, image loading and scaling, web view setup,
 * social sharing and product navigation. Each dialog is created on first use, kept in a field and
 * reused, and its text and listeners are rebound on every call. The static helpers showConfirm,
 * loadingDialog, openProduct and isProductView take an Activity or Context argument, so other code
 * in the package can call them without an instance. Subclasses must create the share SDK handles
 * and set the static title before calling shareProduct. matrix is shared state: maxZoom resets it
 * and center then shifts it, so the two must run in that order.
 */
package com.xyz.skill.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.skill.LoginOptionsActivity;
import com.xyz.skill.R;
import com.xyz.skill.product.AddProductActivity;
import com.xyz.skill.product.ProductActivity;
import com.xyz.skill.product.TaskActivity;

import org.json.JSONObject;

/**
 * 普通页面的基类：登录提示、加载框、分享、产品跳转等公用功能
 */
public class ActivityBase extends Activity {

	// 分享内容：标题为静态，子类以 XxxActivity.title 赋值
	protected static String title;
	// 担保金支付后由支付页面写入，ProductAddedActivity 据此标记已支付
	public static String proIdUpd;
	public static String proUpd;

	protected String description;
	protected String imageUrl;

	// 分享 SDK，由子类创建
	protected IWXAPI wxApi;
	protected IWBAPI mWBAPI;
	protected QQAuth mQQAuth;
	protected QQShare mQQShare;
	protected int mShareType;

	// 广告条
	protected FrameLayout bannerContainerBoxView;
	protected RelativeLayout bannerContainerView;
	protected ImageView shutAdsBtnView;

	// 图片缩放居中用
	protected Matrix matrix = new Matrix();

	/**
	 * Each of these is null until first needed, then reused for the life of the activity.
	 */
	private CommonDialog loginDialogView;
	private CommonDialog noticeDialogView;
	private TransparentDialog moreOptsDialogView;
	private TransparentDialog productCreateDialogView;
	private TransparentDialog shareDialogView;

	/**
	 * 公用点击：关闭广告、点产品进入详情
	 */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides both banner containers, each only if the subclass has set it.
			if (R.id.shutAdsBtn == v.getId()) {
				if (bannerContainerBoxView != null) {
					bannerContainerBoxView.setVisibility(View.GONE);
				}
				if (bannerContainerView != null) {
					bannerContainerView.setVisibility(View.GONE);
				}
			} else if (isProductView(v)) {
				// The cast cannot fail because isProductView has already required a JSONObject
				// tag.
				goToProduct((JSONObject) v.getTag());
			}
		}
	};

	/**
	 * 在主线程处理消息的 Handler，子类以匿名类重写 handleMessage
	 */
	protected static class MessageHandler extends Handler {
		public MessageHandler() {
			// Binding to the main looper makes handleMessage run on the UI thread, whichever
			// thread creates the handler or posts to it.
			super(Looper.getMainLooper());
		}

		/**
		 * By default messages are dropped; subclasses supply the real work.
		 */
		public void handleMessage(Message msg) {}
	}

	/**
	 * 无标题、背景透明、贴底的对话框；构造时即装入内容视图
	 */
	public static class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View view) {
			super(context);
			// Must come before setContentView, because Android rejects window features that are
			// requested after content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			Window window = getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Full width, content height and bottom gravity make the dialog sit along the bottom
			// edge of the screen.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.BOTTOM);
		}
	}

	protected void back() {
		finish();
	}

	protected void reloadPage() {}

	/**
	 * 登录提示：确定进入登录方式页面，取消关闭
	 */
	protected void popupLoginWindow(String tip) {
		// Passing the field in and storing the result keeps one login dialog per activity. An
		// empty tip falls back to the not_login_tip string.
		loginDialogView = showConfirm(this, loginDialogView, tip, getString(R.string.not_login_tip),
				new Intent(this, LoginOptionsActivity.class));
	}

	/**
	 * 提示框：只显示文字，两个按钮都关闭
	 */
	public void popupConfirmWindow(String tip) {
		// With an empty default tip and no target, both buttons only close the dialog.
		noticeDialogView = showConfirm(this, noticeDialogView, tip, "", null);
	}

	/**
	 * 加载框，未显示，由调用方 show/dismiss
	 */
	protected Dialog createLoadingDialog(Context context, String msg) {
		// Each call inflates a new dialog and nothing is cached, so the caller must keep the
		// returned reference in order to dismiss it.
		return loadingDialog(context, msg);
	}

	protected Activity findActivity(Context context) {
		// A view's context can be a wrapper, such as a theme wrapper, around the activity. The
		// loop unwraps one level at a time and returns null when the chain ends without reaching
		// an Activity, for example with an application context.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	protected void goToProduct(JSONObject product) {
		openProduct(this, product);
	}

	protected void loadImage(ImageView view, String url) {
		// The check is on the lower-cased suffix, so ".GIF" counts, but "a.gif?x=1" loads as a
		// still image.
		if (url != null && url.toLowerCase().endsWith("gif")) {
			Glide.with(this).load(url).asGif().into(view);
		} else {
			Glide.with(this).load(url).into(view);
		}
	}

	/**
	 * 以位图载入，到达后与本地图片一样按 matrix 适应屏幕并居中
	 */
	protected void loadGalleryImage(final ImageView view, String url) {
		// asBitmap forces a decoded bitmap, so maxZoom and center can read its size.
		Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> glideAnimation) {
				// Order matters: setScale inside maxZoom replaces the whole matrix, so running
				// center first would have its translation wiped out.
				maxZoom(bm);
				center(view, bm, true, true);
				view.setImageMatrix(matrix);
				view.setImageBitmap(bm);
			}
		});
	}

	/**
	 * 把 matrix 设为让整张图适应屏幕的缩放
	 */
	protected void maxZoom(Bitmap bm) {
		if (bm == null) {
			return;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: on a 1080x1920 screen, a 2160x1080 bitmap gets min(0.5, 1.78) = 0.5 and is
		// drawn at 1080x540, so the whole image fits.
		float scale = Math.min((float) dm.widthPixels / bm.getWidth(), (float) dm.heightPixels / bm.getHeight());
		matrix.setScale(scale, scale);
	}

	/**
	 * 按 matrix 缩放后的图片在视图内居中（视图未量出大小时按屏幕）
	 */
	protected void center(ImageView view, Bitmap bm, boolean horizontal, boolean vertical) {
		if (bm == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		// mapRect gives the bitmap's bounds after the current scale.
		matrix.mapRect(rect);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// getWidth and getHeight are 0 before layout, hence the fallback to the screen size.
		int viewWidth = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int viewHeight = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		// Continuing the example: a 1080x540 rect at 0,0 in a 1080x1920 view gives deltaX 0 and
		// deltaY 690. Subtracting left and top keeps the result right if the matrix already holds
		// an offset.
		float deltaX = horizontal ? (viewWidth - rect.width()) / 2 - rect.left : 0;
		float deltaY = vertical ? (viewHeight - rect.height()) / 2 - rect.top : 0;
		matrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * 详情网页：开启 JavaScript，按屏幕宽度选默认缩放
	 */
	@SuppressWarnings("deprecation")
	protected void initCommonWebView(WebView webView, int width) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// Example: width 320 gives CLOSE, 400 gives MEDIUM, and 720, 0 or a negative width gives
		// FAR.
		if (width > 0 && width <= 320) {
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (width > 0 && width <= 480) {
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else {
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
	}

	/**
	 * 分享到微信、微博或 QQ；内容取 title、description、imageUrl，链接取 description 中的网址
	 */
	protected void shareProduct() {
		// The view is inflated once. The listener below is rebuilt on each call, so it reads the
		// current description and title.
		if (shareDialogView == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.base_share_dialog, null);
			shareDialogView = new TransparentDialog(this, view);
		}
		View.OnClickListener shareListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialogView.dismiss();
				// 链接：description 中第一个网址
				String link = "";
				if (description != null && description.indexOf("http") >= 0) {
					link = description.substring(description.indexOf("http")).split("\\s")[0];
				}
				if (R.id.shareWeixin == v.getId()) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = link;
					WXMediaMessage msg = new WXMediaMessage();
					msg.title = title;
					msg.description = description;
					msg.mediaObject = webpage;
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The timestamp gives each request a distinct transaction id.
					req.transaction = "webpage" + System.currentTimeMillis();
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					wxApi.sendReq(req);
				} else if (R.id.shareWeibo == v.getId()) {
					TextObject textObject = new TextObject();
					textObject.text = description;
					WeiboMultiMessage message = new WeiboMultiMessage();
					message.textObject = textObject;
					// mShareType 为 1 时只用微博客户端分享
					mWBAPI.shareMessage(ActivityBase.this, message, mShareType == 1);
				} else if (R.id.shareQQ == v.getId()) {
					Bundle params = new Bundle();
					params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
					params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
					params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
					params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
					// The image URL is added only when one is known.
					if (!Utils.isNullOrEmpty(imageUrl)) {
						params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
					}
					mQQShare.shareToQQ(ActivityBase.this, params, new IUiListener() {
						// 分享结果不需处理
						public void onComplete(Object response) {}

						public void onError(UiError error) {}

						public void onCancel() {}
					});
				}
			}
		};
		// Listeners are rebound on every call, so each show uses the listener that was just built.
		shareDialogView.findViewById(R.id.shareWeixin).setOnClickListener(shareListener);
		shareDialogView.findViewById(R.id.shareWeibo).setOnClickListener(shareListener);
		shareDialogView.findViewById(R.id.shareQQ).setOnClickListener(shareListener);
		shareDialogView.show();
	}

	/**
	 * 更多操作：postOpt、manItemsOpt、completeItemOpt 交给调用方的监听
	 */
	protected void showMoreOptsDialog(View.OnClickListener listener) {
		if (moreOptsDialogView == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.base_more_opts_dialog, null);
			moreOptsDialogView = new TransparentDialog(this, view);
		}
		// Nothing here dismisses the dialog on click; callers close it with hideMoreOptsDialog.
		moreOptsDialogView.findViewById(R.id.postOpt).setOnClickListener(listener);
		moreOptsDialogView.findViewById(R.id.manItemsOpt).setOnClickListener(listener);
		moreOptsDialogView.findViewById(R.id.completeItemOpt).setOnClickListener(listener);
		moreOptsDialogView.show();
	}

	protected void hideMoreOptsDialog() {
		// Does nothing if the dialog was never created.
		if (moreOptsDialogView != null) {
			moreOptsDialogView.dismiss();
		}
	}

	/**
	 * 选择要发布的产品类型（任务或数字产品），然后进入新增产品页面
	 */
	protected void popupProductCreateOptDialog() {
		if (productCreateDialogView == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.base_product_create_dialog, null);
			productCreateDialogView = new TransparentDialog(this, view);
		}
		View.OnClickListener typeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				productCreateDialogView.dismiss();
				// Only createTaskOpt and createDigitalOpt get this listener, so any click that is
				// not on the task option means DIGITAL.
				if (R.id.createTaskOpt == v.getId()) {
					AppConst.proEditState.setProductType(AppConst.TASK);
				} else {
					AppConst.proEditState.setProductType(AppConst.DIGITAL);
				}
				// The type is stored in the shared proEditState before the page starts, so
				// AddProductActivity can read it.
				startActivity(new Intent(ActivityBase.this, AddProductActivity.class));
			}
		};
		productCreateDialogView.findViewById(R.id.createTaskOpt).setOnClickListener(typeListener);
		productCreateDialogView.findViewById(R.id.createDigitalOpt).setOnClickListener(typeListener);
		productCreateDialogView.show();
	}

	// ---------- 两个基类共用 ----------

	/**
	 * 确认框：显示 tip（为空时用 defaultTip）；确定时打开 target（可为空），两个按钮都关闭对话框
	 */
	static CommonDialog showConfirm(final Activity activity, CommonDialog dialog, String tip, String defaultTip,
			final Intent target) {
		// A dialog that is passed in is reused. The tip and both listeners are reset each time, so
		// the latest tip and target always apply.
		if (dialog == null) {
			View view = LayoutInflater.from(activity).inflate(R.layout.base_confirm_dialog, null);
			dialog = new CommonDialog(activity, view);
		}
		// A final copy is needed so the anonymous listeners can refer to the dialog.
		final CommonDialog shown = dialog;
		((TextView) shown.findViewById(R.id.tipText)).setText(Utils.isNullOrEmpty(tip) ? defaultTip : tip);
		shown.findViewById(R.id.actCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shown.dismiss();
			}
		});
		shown.findViewById(R.id.actConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the target starts; a null target just closes it.
				shown.dismiss();
				if (target != null) {
					activity.startActivity(target);
				}
			}
		});
		shown.show();
		// Returned so the caller can store it and pass it back on the next call.
		return shown;
	}

	static Dialog loadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.base_loading_dialog, null);
		((TextView) view.findViewById(R.id.loadingText)).setText(msg);
		Dialog dialog = new Dialog(context);
		// Like in TransparentDialog, this must precede setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	/**
	 * 打开产品详情：任务进 TaskActivity，其余进 ProductActivity，附 pro_id；product 为空时不动
	 */
	static void openProduct(Activity activity, JSONObject product) {
		if (product == null) {
			return;
		}
		Bundle bundle = new Bundle();
		// optString gives "" when "id" is missing, so the page still opens, with an empty pro_id.
		bundle.putString("pro_id", product.optString("id"));
		Intent intent;
		// Compared ignoring case, so "Task" also goes to TaskActivity; a missing product_type goes
		// to ProductActivity.
		if (AppConst.TASK.equalsIgnoreCase(product.optString("product_type"))) {
			intent = new Intent(activity, TaskActivity.class);
		} else {
			intent = new Intent(activity, ProductActivity.class);
		}
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	// 产品格子：proItem、colItem0/1、slideItemBox，tag 为产品 JSON
	static boolean isProductView(View v) {
		int id = v.getId();
		// Both parts are needed. Example: a colItem1 view whose tag is a String returns false, and
		// rootActivityListener ignores the click.
		return (R.id.proItem == id || R.id.colItem0 == id || R.id.colItem1 == id || R.id.slideItemBox == id)
				&& v.getTag() instanceof JSONObject;
	}
}
