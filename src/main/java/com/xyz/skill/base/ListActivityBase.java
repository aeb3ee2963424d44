/*
 * Base ListActivity whose helpers mostly hand off to static ActivityBase methods: login and
 * membership confirm prompts, a loading dialog, and opening a product from a tapped view. favPro
 * and likePro post item_id through RequestWS on a new background thread and drop the reply.
 * pickRadioCatsData shows a single-choice category dialog, saves the pick in radioCatId and
 * radioCatName, then calls setRadioCatData, which is empty here like reloadPage and likeItem. The
 * dialog fields keep the last dialog each popup made, so hideItemActions can close them.
 */
package com.xyz.skill.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.LesConst;
import com.xyz.box.CommonDialog;
import com.xyz.skill.LoginOptionsActivity;
import com.xyz.skill.R;
import com.xyz.skill.profile.OpenMembershipActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列表页面的基类：登录提示、加载框、收藏点赞、分类选择等公用功能
 */
public class ListActivityBase extends ListActivity {

	protected ListView listViewView;
	protected LinearLayout resultListBoxView;
	protected CommonDialog confirmDialogView;
	protected int pageSize = LesConst.TOP_10;

	// 分类单选的结果
	protected String radioCatId;
	protected String radioCatName;

	/**
	 * Passed back into ActivityBase.showConfirm on every popupLoginWindow call and replaced by
	 * what it returns.
	 */
	private CommonDialog loginDialogView;
	private CommonDialog joinMemberDialogView;
	/**
	 * Holds only the latest photo dialog: each popupScreenPhotoWindow call overwrites it, so
	 * hideItemActions reaches that one.
	 */
	private Dialog screenPhotoDialogView;

	/**
	 * 公用点击：点产品进入详情
	 */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cast needs the view's tag to be a JSONObject (or null) whenever isProductView
			// accepts the view.
			if (ActivityBase.isProductView(v)) {
				goToProduct((JSONObject) v.getTag());
			}
		}
	};

	/**
	 * 与 ActivityBase.MessageHandler 相同
	 */
	protected static class MessageHandler extends ActivityBase.MessageHandler {}

	/**
	 * 与 ActivityBase.TransparentDialog 相同
	 */
	public static class TransparentDialog extends ActivityBase.TransparentDialog {
		public TransparentDialog(Context context, View view) {
			super(context, view);
		}
	}

	protected void back() {
		finish();
	}

	protected void reloadPage() {}

	/**
	 * Called by pickRadioCatsData after radioCatId and radioCatName already hold the new pick.
	 */
	protected void setRadioCatData() {}

	public void likeItem(String itemId) {}

	/**
	 * 登录提示：确定进入登录方式页面，取消关闭
	 */
	protected void popupLoginWindow(String tip) {
		loginDialogView = ActivityBase.showConfirm(this, loginDialogView, tip, getString(R.string.not_login_tip),
				new Intent(this, LoginOptionsActivity.class));
	}

	/**
	 * 开通会员提示：确定进入开通会员页面
	 */
	protected void popupJoinMemberConfirmDialog(String tip) {
		joinMemberDialogView = ActivityBase.showConfirm(this, joinMemberDialogView, tip,
				getString(R.string.join_member_tip), new Intent(this, OpenMembershipActivity.class));
	}

	/**
	 * 加载框，未显示，由调用方 show/dismiss
	 */
	protected Dialog createLoadingDialog(Context context, String msg) {
		return ActivityBase.loadingDialog(context, msg);
	}

	protected void goToProduct(JSONObject product) {
		ActivityBase.openProduct(this, product);
	}

	// 收藏产品（服务端切换），不等结果
	protected void favPro(String productId) {
		postToggle("/products/addfavorite", productId);
	}

	// 点赞（服务端切换），不等结果
	protected void likePro(String itemId) {
		postToggle("/tweets/like", itemId);
	}

	/**
	 * Sends one parameter, item_id, to WEB_SERVICE_ROOT + path; for likePro that is root +
	 * "/tweets/like". RequestWS also adds log_ui, plus session_id when one is set.
	 */
	private void postToggle(final String path, String itemId) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("item_id", itemId);
		// RequestWS.request blocks on the network, so it runs on its own thread. Each call starts
		// a new thread, and the returned reply is ignored.
		new Thread() {
			@Override
			public void run() {
				new RequestWS().request(ListActivityBase.this, params, LesConst.WEB_SERVICE_ROOT + path);
			}
		}.start();
	}

	// 列表页没有显示缩放图片的 matrix，无事可做
	protected void maxZoom(Bitmap bm) {}

	/**
	 * 分类单选框（元素为 {id, name}），选中后记下 radioCatId/radioCatName 并调用 setRadioCatData
	 */
	protected void pickRadioCatsData(final JSONArray cats) {
		// names[i] matches cats[i], so the click index picks from both arrays.
		final String[] names = new String[cats.length()];
		// Stays -1 (nothing preselected) when no id equals radioCatId, including when radioCatId
		// is null. Example: ids "5","7" with radioCatId "7" give checked = 1.
		int checked = -1;
		for (int i = 0; i < cats.length(); i++) {
			// Every element must be a JSONObject; for any other value optJSONObject gives null and
			// the next line throws.
			JSONObject cat = cats.optJSONObject(i);
			names[i] = cat.optString("name");
			// When ids repeat, the last match wins.
			if (cat.optString("id").equals(radioCatId)) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.pick_category_title)
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes on the first tap; the fields are set before
						// setRadioCatData so that it reads the new choice.
						dialog.dismiss();
						radioCatId = cats.optJSONObject(which).optString("id");
						radioCatName = names[which];
						setRadioCatData();
					}
				})
				.show();
	}

	/**
	 * 全屏看图，点一下关闭
	 */
	protected void popupScreenPhotoWindow(String url) {
		View view = LayoutInflater.from(this).inflate(R.layout.base_screen_photo, null);
		ImageView photoView = (ImageView) view.findViewById(R.id.screenPhoto);
		Glide.with(this).load(url).into(photoView);
		// A new full-screen dialog on every call; the field now points at it.
		screenPhotoDialogView = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		screenPhotoDialogView.setContentView(view);
		// A tap anywhere on the inflated layout closes the photo.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screenPhotoDialogView.dismiss();
			}
		});
		screenPhotoDialogView.show();
	}

	/**
	 * 收起基类为条目弹出的窗口（看图、开通会员提示）
	 */
	protected void hideItemActions() {
		// Both fields stay null until their popup has been used once.
		if (screenPhotoDialogView != null) {
			screenPhotoDialogView.dismiss();
		}
		if (joinMemberDialogView != null) {
			joinMemberDialogView.dismiss();
		}
	}
}
