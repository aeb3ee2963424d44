/*
 * Shows the logged-in user's notices as a paged list, fetching each page from the web service on a
 * background thread and passing the result to the UI through two handlers. onCreate either sends
 * an anonymous user to the login screen or builds the list with a loading footer and starts
 * PullThread for the first page, which respHandler turns into a fresh adapter. Scrolling the
 * footer into view while idle calls loadMore, whose thread fetches from the current item count,
 * and moreResultsHandler appends those items. The loading flag, hasMore and resultCount are shared
 * by the scroll callbacks and handlers so that no second request starts while one is pending and
 * paging stops at the end.
 */
package com.xyz.skill.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.SysMsgListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.LoginActivity;
import com.xyz.skill.R;
import com.xyz.skill.base.ListActivityBase;
import com.xyz.skill.profile.order.OrderToActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNoticesActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Alias for this activity, usable from the anonymous handlers, threads and listener.
	 */
	private final Context context = this;

	/**
	 * Total reported by the server in readResults; loadMore stops once its start offset reaches
	 * this value.
	 */
	private int resultCount = 0;
	private int itemCount = 0;
	private boolean hasMore = true;
	/**
	 * Set in onScrollStateChanged before a fetch and cleared by moreResultsHandler or by
	 * loadMore's early return.
	 */
	private boolean loading = false;
	private View loadMoreView;
	/**
	 * Position of the last visible row, counting the footer, as updated by onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private SysMsgListAdapter adapter;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout resultListBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private Handler respHandler;
	private Handler moreResultsHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_sys_msgs);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);

		// Passed to LoginActivity under "tip" by both login redirects.
		String TIP_REQUIRE_LOGIN = "请先登录你的帐户";

		// Is user logged in
		if (!AppConst.userState.isLoggedIn()) {
			// Returns before the list, footer and handlers are set up, so none of them exist for
			// an anonymous user; only the loading box is hidden.
			Bundle bundleToSend = new Bundle();
			bundleToSend.putString("tip", TIP_REQUIRE_LOGIN);
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtras(bundleToSend);
			startActivity(intent);
			dataLoadingBoxView.setVisibility(View.GONE);
			return;
		}

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = getListView();

		LayoutInflater inflater = getLayoutInflater();
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		final Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
		// The footer is added before setListAdapter is ever called, since older platform versions
		// reject footers added after an adapter.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		// Handles the first page: on failure it checks, in order, a login prompt, a 404 text and a
		// 500 text, and each of these returns without showing the failure box.
		respHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int status = message.what;
					Bundle data = message.getData();
					if (status == LesConst.YES) {
						refreshBtnView.setImageResource(R.drawable.refresh1);
						readResults(data);
					} else {
						// Prompt to login
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundleToSend = new Bundle();
							bundleToSend.putString("tip", TIP_REQUIRE_LOGIN);
							Intent intent = new Intent(MyNoticesActivity.this, LoginActivity.class);
							intent.putExtras(bundleToSend);
							startActivity(intent);
							return;
						}
						// 404
						String error_404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error_404)) {
							Toast.makeText(MyNoticesActivity.this, error_404, Toast.LENGTH_SHORT).show();
							return;
						}
						// 500
						String error_500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(MyNoticesActivity.this, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						// Reached only when the status is not YES and none of the three keys holds
						// text, which is treated as no connection.
						refreshBtnView.setImageResource(R.drawable.no_wifi);
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception from readResults or its helpers ends here.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try {
					// The footer is hidden and loading cleared before anything else, so a failed
					// page still lets the next idle scroll try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = message.what;
					Bundle data = message.getData();
					if (status == LesConst.YES) {
						String resultListStr = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultListStr)) {
							listMoreItems(resultListStr);
							adapter.notifyDataSetChanged();
							// Example: with rows 5 to 10 visible, visibleLastIndex is 10 and
							// visibleItemCount 6, so selection moves to 10 - 6 + 2 = 6, one row
							// below the old top.
							int lastItemVisiblePosition = visibleLastIndex - visibleItemCount + 2;
							listViewView.setSelection(lastItemVisiblePosition);
						}
					} else {
						Toast.makeText(MyNoticesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyNoticesActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Active thread pull data
		new PullThread().start();
	}

	class PullThread extends Thread {
		public void run() {
			// pullData catches its own exceptions, so the message is still sent and respHandler
			// runs even when the request failed.
			Message message = new Message();
			pullData(message, 0);
			respHandler.sendMessage(message);
		}
	}

	private void pullData(Message message, int start) {
		try {
			// read last login from persistent storage
			String lastLogin = Utils.readFile("last_login.skill.ini");
			// save to persistent storage
			Utils.saveFile("last_login.skill.ini", Utils.getCurrentTime());

			// Send request to server
			Map<String, String> args = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(lastLogin)) {
				args.put("last_login", lastLogin);
			}
			// s is the offset of the first item wanted and l the page size from pageSize.
			args.put("s", start + "");
			args.put("l", pageSize + "");
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/mynotices";
			RequestWS ws = new RequestWS();
			String responseJson = ws.request(context, args, url);
			// Parse response and wrap into the message
			MsgWrapper.wrap(responseJson, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reloadCurrentPage() {
		// This starts a new instance on top and finishes the current one.
		Intent intent = new Intent(context, MyNoticesActivity.class);
		// Restarting the activity repeats the login check and the first-page fetch from scratch.
		startActivity(intent); // Switch to itself
		finish();
	}

	private void readResults(Bundle data) {
		String resultCountStr = data.getString(AppConst.RESULT_COUNT);
		// The count arrives as a string in the bundle and is converted here.
		resultCount = Utils.toIntValue(resultCountStr);
		if (adapter != null) {
			// Empties the old adapter's items before the new results are listed.
			adapter.setItemArr(new JSONArray());
		}

		// Display results
		String resultListStr = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultListStr)) {
			loadFailedBoxView.setVisibility(View.GONE);
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(resultListStr);
		}
	}

	private void listResults(String resultListStr) {
		// A new adapter replaces any previous one on every first-page load, and the list is then
		// scrolled to the top.
		initAdapter(resultListStr);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	private void initAdapter(String resultListStr) {
		JSONArray resultArr = null;
		try {
			if (null != resultListStr) {
				resultArr = new JSONArray(resultListStr);
			}
			// An empty or unparsed list still gets an adapter, and the no-results box is shown in
			// place of the failure box.
			if (null == resultArr || resultArr.length() == 0) {
				loadFailedBoxView.setVisibility(View.GONE);
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			}
			// If JSON parsing throws, the exception is swallowed and adapter keeps its previous
			// value.
			adapter = new SysMsgListAdapter(context, R.layout.sys_msg_item, resultArr, activityListener);
		} catch (Exception e) {
		}
	}
	private void listMoreItems(String resultListStr) {
		try {
			JSONArray resultArr = new JSONArray(resultListStr);
			// Add to the existing item array
			JSONArray array = adapter.getItemArr();
			for (int i = 0; i < resultArr.length(); i++) {
				array.put(resultArr.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();

			// A page shorter than LesConst.TOP_10 items is taken as the last one; hasMore is then
			// cleared and loadMore makes no further requests.
			if (resultArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			Toast.makeText(MyNoticesActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible 5 with 6 rows shown gives visibleLastIndex 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Current count
		int currentCount = adapter.getCount();
		// The footer sits at index adapter.getCount(), so with 10 items visibleLastIndex == 10
		// means the footer is on screen; loading must be false so only one request runs.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == currentCount && !loading) {
			loading = true;
			loadMore(currentCount);
		}
	}

	public void loadMore(final int start) {
		// The request is skipped once start reaches resultCount or a short page has cleared hasMore.
		if (start >= resultCount || !hasMore) {
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		// The offset is captured as a final parameter so the thread requests the page that follows
		// the items already shown.
		new Thread() {
			public void run() {
				Message message = new Message();
				pullData(message, start);
				moreResultsHandler.sendMessage(message);
			}
		}.start();
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Back
			if (R.id.backBtn == view.getId()) {
				back();
			}
			// Go to details
			else if (R.id.viewOrderItem == view.getId()) {
				try {
					// The clicked row's tag is read as the notice's JSON; missing entry_type or
					// entry_id fall back to empty strings.
					JSONObject sysMsgJson = (JSONObject) view.getTag();
					String entryType = "";
					if (sysMsgJson.has("entry_type")) {
						entryType = sysMsgJson.getString("entry_type");
					}
					String entryId = "";
					if (sysMsgJson.has("entry_id")) {
						entryId = sysMsgJson.getString("entry_id");
					}

					// Only order notices open a detail screen, passing entry_id as order_id; other
					// types do nothing.
					if ("order".equalsIgnoreCase(entryType)) {
						Bundle bundle = new Bundle();
						bundle.putString("order_id", entryId);
						Intent intent = new Intent(MyNoticesActivity.this, OrderToActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Refresh the current page
			else if (R.id.refreshBtn == view.getId()) {
				reloadCurrentPage();
			}
		}
	};
}
