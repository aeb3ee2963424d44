/*
 * Shows a two-column list of DIGITAL products from the /app/search web service, narrowed by the
 * top tabs, a category grid in the list header, a fixed category strip, a keyword from the top
 * searches and a filter dialog. Background threads make the blocking requests through pullData,
 * pullCatData and loadTopSearches, wrap each reply into a Message and send it to one of the
 * Handlers that onCreate creates; those handlers update the views. pullData reads the shared
 * fields tabType, filterByCategory and searchByKeyword, so every control that changes them then
 * calls loadTabResults to fetch again from offset 0. Paging is gated by hasMore, loading and
 * itemCount, and loadMore appends each further page to the adapter's array. Categories come from a
 * file cache or the server, depending on a stored next-update time.
 */
package com.xyz.skill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CatsAdapter;
import com.xyz.adapter.JsonColsProductListAdapter;
import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.skill.base.ListActivityBase;
import com.xyz.skill.product.AddProductActivity;
import com.xyz.skill.product.ProductActivity;
import com.xyz.skill.product.SearchHintActivity;
import com.xyz.skill.shop.ShopActivity;
import com.xyz.skill.shop.ShopHomeActivity;
import com.xyz.skill.user.UserHomeActivity;
import com.xyz.skill.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TxHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    /**
     * Lets anonymous listeners, dialogs and threads use the activity as a Context without writing
     * TxHomeActivity.this.
     */
    private final Context context = this;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 7;

    private TransparentDialog filterDialogView;
    private TransparentDialog searchDialogView;
    public Dialog progressDialog;

    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;


    private FrameLayout fixedTabsBoxWrapperView;
    private LinearLayout fixedTabsInnerBoxView;
    private TextView fixedDefaultTabView;

    private GridView categoriesGridView;
    private View loadMoreView;
    private JsonColsProductListAdapter adapter;
    /**
     * List position of the last row on screen, counting the header and the footer, as updated by
     * onScroll. onScrollStateChanged compares it with the footer position, and moreResultsHandler
     * uses it to restore the scroll position.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    /**
     * True while a load-more request is in flight. It is cleared by moreResultsHandler, by
     * loadMore when no request goes out, and by loadTabResults.
     */
    private boolean loading = false;

    float startX;
    float endX;

    private View headerView;
    private ImageView iSearchView;
    private ImageView iPostView;

    private FrameLayout guide0BoxView;
    private RelativeLayout mainPageView;

    private LinearLayout topTabsBoxView;
    private TextView tabDiscoverView;
    private TextView tabFollowView;
    private TextView tabShopView;
    private TextView tabSellView;
    private TextView tabBuyView;
    /**
     * Set from the tag of the tapped top tab. In pullData, SELL or BUY is sent as trade_type, and
     * any other non-empty value, including this starting "all", is sent as filter_type.
     */
    private String tabType = "all";

    /**
     * Category id sent as filter_by_category. Empty means no category filter. The grid, the fixed
     * tabs and the filter dialog all write it, and tapping the active category again clears it.
     */
    private String filterByCategory = "";
    /**
     * Sent as filter_by_keyword when not empty. It is only set by tapping a top search in the
     * search dialog.
     */
    private String searchByKeyword = "";

    /**
     * Cleared when a page returns fewer than LesConst.TOP_10 products. loadTabResults sets it
     * again for the new list.
     */
    private boolean hasMore = true;
    /**
     * Total from RESULT_COUNT of the last initial or tab load. loadMore only fetches while its
     * offset is below this total.
     */
    private int itemCount;

    private Handler moreResultsHandler;
    private Handler respHandler;
    private Handler tabRespHandler; //监听tab是否加载完成

    private Handler catRespHandler;
    /**
     * Full category list, taken from the cache or the server. While it is null, picking a category
     * in the filter dialog fetches the list first.
     */
    JSONArray catsJSONArray = null;

    private LinearLayout dataLoadingBoxView;

    /**
     * Stays false until the first listResults call, which leaves the header and the fixed strip as
     * laid out. Later calls choose between them by tabLevel.
     */
    boolean pageLoaded = false;


    /**
     * A row carries as its tag either a ProductItemListHolder, whose item is the product, or the
     * product JSONObject itself. A row without a product is ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject proItem = null;
            if (view.getTag() instanceof ProductItemListHolder) {
                ProductItemListHolder holder = (ProductItemListHolder) view.getTag();
                proItem = holder.item;
            } else {
                proItem = (JSONObject) view.getTag();
            }
            if (proItem == null) {
                return;
            }

            goToProduct(proItem);
        }
    };


    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.tabDiscover == v.getId()
                    || R.id.tabFollow == v.getId()
                    || R.id.tabSell == v.getId()
                    || R.id.tabBuy == v.getId()) {
                // The tapped tab's tag becomes tabType. Among the tagged children of
                // topTabsBoxView, only this tab gets the bordered background and black text.
                // Untagged children are skipped.
                tabType = (String) v.getTag();

                int count = topTabsBoxView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = topTabsBoxView.getChildAt(i);
                    if (child.getTag() == null) {
                        continue;
                    }
                    TextView tabView = (TextView) child;
                    if (child.getId() == v.getId()) {
                        tabView.setBackgroundResource(R.drawable.border_app_color_radius);
                        tabView.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        tabView.setBackgroundResource(0);
                        tabView.setTextColor(getResources().getColor(R.color.light_black));
                    }
                }

                // Reloads from offset 0 with the new tab type. The category filter and the keyword
                // are kept.
                loadTabResults();
            } else if (R.id.tabShop == v.getId()) {
                Intent intent = new Intent(TxHomeActivity.this, ShopHomeActivity.class);
                startActivity(intent);
            } else if (R.id.iSearch == v.getId()) {
                Bundle bundle = new Bundle();
                // search_type tells SearchHintActivity to search DIGITAL products, the same
                // product_type that pullData always sends.
                bundle.putString("search_type", AppConst.DIGITAL);
                Intent intent = new Intent(context, SearchHintActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.iPost == v.getId()) {
                // The shared edit state is cleared before the type is set, so AddProductActivity
                // starts from an empty DIGITAL product.
                AppConst.proEditState.clear();
                AppConst.proEditState.setProductType(AppConst.DIGITAL);
                Intent intent = new Intent(context, AddProductActivity.class);
                startActivity(intent);
            } else if (R.id.filterBox == v.getId()) {
                popupFilterDialog();
            } else if (R.id.posterPhoto == v.getId()
                    || R.id.adderPhoto == v.getId()
                    || R.id.posterName == v.getId()
                    || R.id.adderPhoto0 == v.getId()
                    || R.id.posterName0 == v.getId()
                    || R.id.adderPhoto1 == v.getId()
                    || R.id.posterName1 == v.getId()) {
                // Poster and adder views carry the user id as their tag. It is handed to
                // UserHomeActivity as user_id.
                String user_id = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", user_id);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.favsIcon == v.getId()
                    || R.id.favsIcon0 == v.getId()
                    || R.id.favsIcon1 == v.getId()) {

                // Favouriting needs a login. Without one, the login popup opens and no view or
                // data changes.
                if (!AppConst.userState.isLoggedIn()) {
                    popupLoginWindow(null);
                    return;
                }

                // The icon tag holds the state and the product id together, such as "on42" for a
                // faved product 42. Stripping both prefixes leaves "42".
                String proId = v.getTag().toString();
                proId = proId.replace("on", "");
                proId = proId.replace("off", "");

                // The count view sits beside the icon under the same LinearLayout. It has one of
                // three ids, matching the three icon variants, so each id is tried in turn.
                TextView favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount);
                if (favsCountView == null) {
                    favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount0);
                }
                if (favsCountView == null) {
                    favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount1);
                }
                int favCount = Utils.toIntValue(favsCountView.getText());
                // The views flip before the server is told. For example, tag "on42" with a count
                // of 5 becomes "off42" with 4 and grey text. An "off" icon goes the other way,
                // with red text.
                if (v.getTag().toString().startsWith("on")) {

                    favCount--;
                    favsCountView.setText("" + favCount);

                    ((ImageView) v).setImageResource(R.drawable.wish_off);
                    v.setTag("off" + proId);
                    favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
                } else {
                    favCount++;
                    favsCountView.setText("" + favCount);

                    ((ImageView) v).setImageResource(R.drawable.wish_on);
                    v.setTag("on" + proId);
                    favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
                }
                // The product's own data follows the flip, so a redrawn row shows the same state.
                JSONArray pros = adapter.getProArr();
                for (int i = 0; i < pros.length(); i++) {
                    JSONObject pro = pros.optJSONObject(i);
                    if (pro != null && proId.equals(pro.optString("id"))) {
                        try {
                            pro.put("faved", v.getTag().toString().startsWith("on") ? 1 : 0).put("favers_count", favCount);
                        } catch (JSONException e) {
                        }
                    }
                }

                // Called with the bare id only after the icon, the count and the product data all
                // show the new state.
                favPro(proId);

            } else if (R.id.proItem == v.getId()
                    || R.id.colItem0 == v.getId()
                    || R.id.colItem1 == v.getId()
                    || R.id.slideItemBox == v.getId()) {
                //跳转到产品详情
                try {
                    // Product rows, columns and slides keep the product JSONObject as their tag.
                    // Any exception while opening it is swallowed.
                    JSONObject proItem = (JSONObject) v.getTag();
                    if (proItem == null) {
                        return;
                    }
                    goToProduct(proItem);
                } catch (Exception e) {
                }
            } else if (R.id.adItem == v.getId()) {
                // Ad views keep a URL string as their tag. It is opened with ACTION_VIEW by
                // whichever app handles it.
                String url = (String) v.getTag();
                Uri uri = Uri.parse(url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);
            } else if (R.id.closePopup == v.getId()) {
                searchDialogView.dismiss();
            } else if (R.id.slideBillboardBox == v.getId()) {
                //点图片
                Object obj = v.getTag();
                if (!(obj instanceof JSONObject)) {
                    return;
                }
                try {
                    JSONObject advEntry = (JSONObject) obj;
                    // Billboard tags hold relative_item_type and relative_item_id. A missing key
                    // throws and the tap is ignored. A type other than product or shop does
                    // nothing.
                    String itemType = advEntry.getString("relative_item_type");
                    String itemId = advEntry.getString("relative_item_id");

                    if (AppConst.INTERACTION_PRODUCT.equals(itemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("pro_id", itemId);
                        Intent myIntent = new Intent(TxHomeActivity.this, ProductActivity.class);
                        //把额外数据放进去，传递到下一个组件
                        myIntent.putExtras(bundle);
                        startActivity(myIntent);
                    } else if (AppConst.INTERACTION_SHOP.equals(itemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("biz_id", itemId);
                        Intent myIntent = new Intent(TxHomeActivity.this, ShopActivity.class);
                        //把额外数据放进去，传递到下一个组件
                        myIntent.putExtras(bundle);
                        startActivity(myIntent);
                    }
                } catch (Exception e) {
                }
            } else if (R.id.fixedDefaultTab == v.getId() || R.id.tabInnerItem == v.getId()) {
                // Tapping the active category clears the filter. For example, with filter "7", tag
                // "7" gives "" and tag "8" gives "8".
                String selectedCat = Utils.toStringValue(v.getTag());
                if (selectedCat.equalsIgnoreCase(filterByCategory)) {
                    filterByCategory = "";
                } else {
                    filterByCategory = selectedCat;
                }

                // Marks the reload as coming from the fixed strip, so listResults shows the strip
                // and hides the header when the reply arrives. Both tab groups are repainted so
                // they agree on the selection.
                tabLevel = "fixed";
                resetFixedTabGroup(fixedTabsInnerBoxView);
                resetTabGroup(categoriesGridView);
                loadTabResults();
            } else if (R.id.refreshBtn == v.getId()) {
                // Only reachable while the refresh icon is clickable, which showNoResults turns
                // off.
                reloadPage();
            }
        }
    };

    /**
     * Gives the grid cell whose tag equals filterByCategory the light grey border, and every other
     * tagged cell the white one. GridView children are only the cells currently created on screen,
     * so only those are repainted.
     */
    private void resetTabGroup(View innerBoxView) {
        GridView currentTabsGroup = (GridView) innerBoxView;
        int childCount = currentTabsGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = currentTabsGroup.getChildAt(i);
            String boxTag = (String) child.getTag();
            if (boxTag == null) {
                continue;
            }
            if (boxTag.equals(filterByCategory)) {
                child.setBackgroundResource(R.drawable.border_light_grey);
            } else {
                child.setBackgroundResource(R.drawable.border_white);
            }
        }
    }

    /**
     * Children are either tagged TextViews, such as the default tab, or untagged LinearLayouts
     * from home_fixed_tab_item whose second child is the tagged label. The matching label gets the
     * app colour and fake bold, and the others get light black without bold.
     */
    private void resetFixedTabGroup(View innerBoxView) {
        LinearLayout currentTabsGroup = (LinearLayout) innerBoxView;
        int childCount = currentTabsGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = currentTabsGroup.getChildAt(i);
            String boxTag = (String) child.getTag();
            View labelBox = null;
            if (boxTag == null) {
                LinearLayout parentBox = (LinearLayout) child;
                labelBox = parentBox.getChildAt(1);
                boxTag = (String) labelBox.getTag();
                if (boxTag.equals(filterByCategory)) {
                    ((TextView) labelBox).setTextColor(getResources().getColor(R.color.app_color));
                    ((TextView) labelBox).getPaint().setFakeBoldText(true);
                } else {
                    ((TextView) labelBox).setTextColor(getResources().getColor(R.color.light_black));
                    ((TextView) labelBox).getPaint().setFakeBoldText(false);
                }
            } else if (boxTag.equals(filterByCategory)) {
                ((TextView) child).setTextColor(getResources().getColor(R.color.app_color));
                ((TextView) child).getPaint().setFakeBoldText(true);
            } else {
                ((TextView) child).setTextColor(getResources().getColor(R.color.light_black));
                ((TextView) child).getPaint().setFakeBoldText(false);
            }
        }
    }

    private void popupSearchDialog() {
        // Built once and reused. Later calls only refill the keyword, show the top searches and
        // show the dialog.
        if (searchDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.common_search_view, null);
            searchDialogView = new TransparentDialog(context, dialogView);

            LinearLayout searchBtnBox = (LinearLayout) dialogView.findViewById(R.id.searchBtnBox);
            searchBtnBox.setOnClickListener(activityListener);

            TextView searchTextBtn = (TextView) dialogView.findViewById(R.id.searchTextBtn);
            searchTextBtn.setOnClickListener(activityListener);
            TextView closePopupBtn = (TextView) dialogView.findViewById(R.id.closePopup);
            closePopupBtn.setOnClickListener(activityListener);
        }

        EditText searchInpView = (EditText) searchDialogView.findViewById(R.id.searchInp);
        // With an empty keyword, the reused input keeps whatever text it already holds.
        if (!Utils.isNullOrEmpty(searchByKeyword)) {
            searchInpView.setText(searchByKeyword);
        }

        //top searches
        if (topSearchesList == null) {
            // Fetched only while topSearchesList is still null. The reply reaches showTopSearches
            // through topSearchesHandler, and later openings reuse the stored list.
            new PullTopSearchesThread().start();
        } else {
            showTopSearches();
        }


        if (!searchDialogView.isShowing()) {
            searchDialogView.show();
        }
    }

    /**
     * Keeps the blocking top-search request off the main thread.
     */
    class PullTopSearchesThread extends Thread {
        public void run() {
            loadTopSearches();
        }
    }


    private Handler topSearchesHandler;
    JSONArray topSearchesList = null;

    /**
     * Asks /app/topsearch for AppConst.TOP_9 entries and passes the wrapped reply to
     * topSearchesHandler. On an exception, nothing is sent and the dialog stays without top
     * searches.
     */
    private void loadTopSearches() {
        try {
            RequestWS request = new RequestWS();
            Map<String, String> apiReqParams = new HashMap<String, String>();
            apiReqParams.put("l", "" + AppConst.TOP_9);
            String url = LesConst.WEB_SERVICE_ROOT + "/app/topsearch";
            String respText = request.request(context, apiReqParams, url);
            Message message = new Message();
            MsgWrapper.wrap(respText, message);
            topSearchesHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or unparsable RESULT_LIST leaves topSearchesList unchanged. While it is still null,
     * the next opening requests the list again.
     */
    private void parseTopSearchesItems(Bundle data) {
        String topSearchesText = data.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(topSearchesText)) {
            try {
                topSearchesList = new JSONArray(topSearchesText);
                showTopSearches();
            } catch (Exception e) {
            }
        }
    }

    private void showTopSearches() {
        // Does nothing until the search dialog exists. Callers only reach the loop once
        // topSearchesList is set.
        if (searchDialogView != null) {
            LinearLayout topSearchesView = (LinearLayout) searchDialogView.findViewById(R.id.topSearches);
            GridView topSearchesBox = (GridView) searchDialogView.findViewById(R.id.topSearchesBox);

            try {
                // Each entry is reduced to an id and keyword map for TopSearchesAdapter. The click
                // listener reads the keyword back by position from this same list.
                final List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < topSearchesList.length(); i++) {
                    JSONObject topSearch = (JSONObject) topSearchesList.get(i);
                    Map<String, Object> showitem = new HashMap<String, Object>();

                    showitem.put("id", topSearch.get("id"));
                    showitem.put("keyword", topSearch.get("keyword"));
                    listitem.add(showitem);
                }

                TopSearchesAdapter topSearchesAdapter = new TopSearchesAdapter(this, listitem);
                topSearchesBox.setAdapter(topSearchesAdapter);

                topSearchesBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String keyword = "" + listitem.get(position).get("keyword");
                        // Picking a keyword replaces searchByKeyword, closes the dialog and
                        // reloads from offset 0 with the keyword added.
                        searchByKeyword = keyword;

                        searchDialogView.cancel();

                        //重新发现
                        loadTabResults();
                    }
                });

                // The section is revealed once there is at least one entry. Nothing here hides it
                // again.
                if (topSearchesList.length() > 0) {
                    topSearchesView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //Filter
    private void popupFilterDialog() {
        // Built once. The listeners capture this dialog's own views, so check states and the
        // picked category persist between openings.
        if (filterDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.common_search_filter, null);
            filterDialogView = new TransparentDialog(context, dialogView);

            RelativeLayout filterByOfferBox = (RelativeLayout) dialogView.findViewById(R.id.filterByOfferBox);
            filterByOfferBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box tag stores its state: null or empty means off, "on" means on. Each
                    // tap flips the tag and the icon together.
                    String isSelected = (String) v.getTag();
                    ImageView filterByOfferCheck = (ImageView) v.findViewById(R.id.filterByOfferCheck);
                    if (Utils.isNullOrEmpty(isSelected)) {
                        v.setTag("on");
                        filterByOfferCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
                    } else {
                        v.setTag("");
                        filterByOfferCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
                    }
                }
            });


            RelativeLayout filterByCheckBox = (RelativeLayout) dialogView.findViewById(R.id.filterByCheckBox);
            filterByCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same tag-based toggle as the offer box, for the second check.
                    String isSelected = (String) v.getTag();
                    ImageView filterByCheckBoxCheck = (ImageView) v.findViewById(R.id.filterByCheckBoxCheck);
                    if (Utils.isNullOrEmpty(isSelected)) {
                        v.setTag("on");
                        filterByCheckBoxCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
                    } else {
                        v.setTag("");
                        filterByCheckBoxCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
                    }
                }
            });

            // A category already picked through the base class is shown when the dialog is first
            // built.
            TextView categoryPickedView = (TextView) dialogView.findViewById(R.id.categoryPicked);
            if (!Utils.isNullOrEmpty(radioCatName)) {
                categoryPickedView.setText(radioCatName);
            }

            ImageView pickCategoryView = (ImageView) dialogView.findViewById(R.id.pickCategory);
            pickCategoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a category list, the fetch runs first and its reply goes through
                    // catRespHandler to fillCats. With a list held, it goes straight to
                    // pickRadioCatsData.
                    if (catsJSONArray == null) {
                        new PullCatThread().start();
                    } else {
                        pickRadioCatsData(catsJSONArray);
                    }
                }
            });
            ImageView unpickCategoryView = (ImageView) dialogView.findViewById(R.id.unpickCategory);
            unpickCategoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undoing the pick restores the browse prompt and clears the label tag that
                    // confirm reads. It also clears radioCatId and radioCatName, so a later
                    // setRadioCatData starts clean.
                    pickCategoryView.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    categoryPickedView.setText(getResources().getString(R.string.browse_by_category));
                    categoryPickedView.setTag(null);
                    radioCatId = null;
                    radioCatName = null;
                }
            });

            Button confirmBtn = (Button) dialogView.findViewById(R.id.confirmFilter);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked category id is kept in the label's tag, which setRadioCatData
                    // sets. A null or empty tag clears the category filter, and confirm then
                    // reloads from offset 0.
                    String catIdText = (String) categoryPickedView.getTag();
                    if (Utils.isNullOrEmpty(catIdText)) {
                        filterByCategory = "";
                    } else {
                        filterByCategory = catIdText;
                    }

                    filterDialogView.cancel();

                    //重新发现
                    loadTabResults();
                }
            });
            TextView closePopupBtn = (TextView) dialogView.findViewById(R.id.closePopup);
            closePopupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterDialogView.dismiss();
                }
            });
        }
        if (!filterDialogView.isShowing()) {
            filterDialogView.show();
        }
    }


    /**
     * Writes radioCatName and radioCatId into the filter dialog's label and tag, then swaps the
     * pick icon for the unpick icon. It reads filterDialogView, so the dialog must already have
     * been built. With an empty name, the label and tag keep their old values, but the icons still
     * swap.
     */
    @Override
    protected void setRadioCatData() {
        TextView categoryPickedView = (TextView) filterDialogView.findViewById(R.id.categoryPicked);
        if (!Utils.isNullOrEmpty(radioCatName)) {
            categoryPickedView.setText(radioCatName);
            categoryPickedView.setTag(radioCatId);
        }

        ImageView pickCategoryView = (ImageView) filterDialogView.findViewById(R.id.pickCategory);
        pickCategoryView.setVisibility(View.GONE);

        ImageView unpickCategoryView = (ImageView) filterDialogView.findViewById(R.id.unpickCategory);
        unpickCategoryView.setVisibility(View.VISIBLE);
    }





    //for share ----------------------------------------------------------------------------
    protected class URLImageGetter implements Html.ImageGetter {
        /**
         * Must be an Activity, because getDefaultImageBounds casts it to read the display width.
         */
        Context c;
        TextView container;

        public URLImageGetter(Context c, TextView t) {
            this.c = c;
            this.container = t;
        }

        /**
         * Returns null at once. The image is fetched on an AsyncTask and passed to shareTo when
         * the task finishes.
         */
        @Override
        public Drawable getDrawable(String source) {
            // the image is loaded asynchronously and then shared
            new ImageGetterAsyncTask().execute(source);
            return null;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

            @Override
            protected void onPostExecute(Drawable result) {
                // Runs on the main thread. A failed fetch yields null, and then nothing is shared.
                if (result != null) {
                    shareTo(result);
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                return fetchDrawable(params[0]);
            }

            /**
             * Any failure while opening, decoding or converting the stream returns null. The
             * try-with-resources block closes the stream either way.
             */
            public Drawable fetchDrawable(String urlString) {
                Drawable drawable;
                try {
                    URL url = new URL(urlString);
                    try (InputStream in = url.openStream()) {
                        Bitmap bm = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(c.getResources(), null, in, "", null));
                        maxZoom(bm);
                        drawable = new BitmapDrawable(getResources(), bm);
                    }
                } catch (Exception e) {
                    return null;
                }

                // Scales down to fit the default box and never up. The larger of the two ratios
                // wins, clamped to at least 1. For example, a 1080 wide screen gives a 1080 by 810
                // box, so a 2160 by 810 image has ratios 2 and 1 and gets bounds 1080 by 405,
                // while a 500 by 300 image stays 500 by 300.
                Rect rect = getDefaultImageBounds(c);
                int width = rect.width();
                int height = rect.height();

                double ratioW = drawable.getIntrinsicWidth() / (double) width;
                double ratioH = drawable.getIntrinsicHeight() / (double) height;
                double ratio = (ratioW > ratioH) ? ratioW : ratioH;
                if (ratio < 1) {
                    ratio = 1;
                }

                drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / ratio), (int) (drawable.getIntrinsicHeight() / ratio));
                return drawable;
            }
        }

        /**
         * The box is the full display width by three quarters of it, for example 1080 by 810. It
         * reads the width through the deprecated Display.getWidth.
         */
        public Rect getDefaultImageBounds(Context context) {
            int defaultDisplayWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
            int defaultDisplayHeight = defaultDisplayWidth * 3 / 4;

            return new Rect(0, 0, defaultDisplayWidth, defaultDisplayHeight);
        }
    }

    //分享
    @SuppressWarnings("deprecation")
    private void shareTo(Drawable picDrawable) {
        // The shared text is the download guidance string followed by the apk address under
        // LesConst.WEBSITE_ROOT. It goes into the subject, text, sms_body and Kdescription extras
        // of a text/plain send.
        String appDownloadUrl = this.getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/Skill.apk";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, appDownloadUrl);
        shareIntent.putExtra(Intent.EXTRA_TEXT, appDownloadUrl);
        shareIntent.putExtra("sms_body", appDownloadUrl);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra("Kdescription", appDownloadUrl);

        shareIntent.setType("text/plain");
        // When no chooser target can start, the exception is printed and otherwise ignored.
        try {
            startActivity(Intent.createChooser(shareIntent, "分享至"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * "fixed" after a fixed-strip tap, "float" after a grid tap, and empty before either.
     * listResults reads it to choose between the header and the fixed strip.
     */
    private String tabLevel = "";

    /**
     * Binds views and listeners, adds the header and the load-more footer, and creates all five
     * handlers. Only then does it start the first product load and, when the cache is due, the
     * category request. Each thread sends to one of these handlers, so they must exist before any
     * thread starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tx_home);
        // The window width is held in a static field and measured only while it is still 0.
        if (LesConst.windowWidth == 0) {
            LesConst.windowWidth = Utils.getWindowWidth(this);
        }

        guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);
        mainPageView = (RelativeLayout) findViewById(R.id.mainPage);

        topTabsBoxView = (LinearLayout) findViewById(R.id.topTabsBox);
        tabDiscoverView = (TextView) findViewById(R.id.tabDiscover);
        tabDiscoverView.setOnClickListener(activityListener);
        tabFollowView = (TextView) findViewById(R.id.tabFollow);
        tabFollowView.setOnClickListener(activityListener);
        tabShopView = (TextView) findViewById(R.id.tabShop);
        tabShopView.setOnClickListener(activityListener);
        tabSellView = (TextView) findViewById(R.id.tabSell);
        tabSellView.setOnClickListener(activityListener);
        tabBuyView = (TextView) findViewById(R.id.tabBuy);
        tabBuyView.setOnClickListener(activityListener);
        iSearchView = (ImageView) findViewById(R.id.iSearch);
        iSearchView.setOnClickListener(activityListener);
        iPostView = (ImageView) findViewById(R.id.iPost);
        iPostView.setOnClickListener(activityListener);
        findViewById(R.id.filterBox).setOnClickListener(activityListener);

        fixedTabsBoxWrapperView = (FrameLayout) findViewById(R.id.fixedTabsBoxWrapper);
        fixedTabsInnerBoxView = (LinearLayout) findViewById(R.id.fixedTabsInnerBox);
        fixedDefaultTabView = (TextView) findViewById(R.id.fixedDefaultTab);
        fixedDefaultTabView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        listViewView = getListView();

        headerView = getLayoutInflater().inflate(R.layout.home_header_view, null);
        // The header and the footer are added before any adapter is set, as older platform
        // ListViews require. setListAdapter only runs later, in listResults.
        listViewView.addHeaderView(headerView);

        categoriesGridView = (GridView) headerView.findViewById(R.id.categoriesGrid);


        //set moreview for load more
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        // The spinner animates for the footer's whole life. loadMore and moreResultsHandler only
        // toggle the footer's visibility.
        Animation loadingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnim);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);

        listViewView.setOnItemClickListener(itemClickListener);


        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        // Handles the first load from PullThread. On failure, the page is still revealed after the
        // delay, but it shows the failure box with the connection message instead of results.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int rtnVal = msg.what;
                    Bundle data = msg.getData();
                    if (rtnVal != LesConst.YES) {
                        delayShowPage(data);
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                        return;
                    }

                    readInitialResults(data);
                } catch (Exception e) {
                    Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles reloads from tabs, categories, keywords and the filter. The loading dialog
        // closes first, so it goes away on success and failure alike.
        tabRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                    int rtnVal = msg.what;
                    Bundle data = msg.getData();
                    if (rtnVal != LesConst.YES) {
                        Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    readTabResults(data);
                } catch (Exception e) {
                    Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles a page requested by loadMore. loading is cleared before anything else, so a
        // failed or empty reply still lets the next idle scroll try again.
        moreResultsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;

                    int rtnVal = msg.what;
                    Bundle data = msg.getData();
                    if (rtnVal != LesConst.YES) {
                        Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String proListText = data.getString(AppConst.RESULT_LIST);
                    if (Utils.isNullOrEmpty(proListText)) {
                        return;
                    }

                    listMoreItems(proListText);
                    adapter.notifyDataSetChanged();

                    //刷新后～定位到刷新前的位置～要不然会跳到最上面
                    listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
                } catch (Exception e) {
                    Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };


        // Failed or unparsable replies are dropped without a message, and the dialog simply lacks
        // top searches.
        topSearchesHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rtnVal = msg.what;
                    Bundle data = msg.getData();
                    if (rtnVal != LesConst.YES) {
                        return;
                    }

                    parseTopSearchesItems(data);
                } catch (Exception e) {
                }
            }
        };

        // A non-empty reply is saved to cats_cache.skill.ini, so a start before the next update
        // time can skip the request. The grid and tabs are then built from the reply, and a parse
        // failure shows DATA_UNLOADED.
        catRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rtnVal = msg.what;
                    Bundle data = msg.getData();
                    if (rtnVal != LesConst.YES) {
                        Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String responseText = data.getString(AppConst.RESULT_LIST);
                    if (!Utils.isNullOrEmpty(responseText)) {
                        Utils.saveFile("cats_cache.skill.ini", responseText);
                    }

                    try {
                        catsJSONArray = new JSONArray(responseText);
                        fillCats(responseText);
                    } catch (Exception e) {
                        Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(TxHomeActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // First product load at offset 0, with tabType "all" and no category or keyword.
        new PullThread().start();

        // Categories come from the server when next_cats_update.skill.ini is empty or holds a past
        // time, and otherwise from cats_cache.skill.ini. updateCatsCache writes the next time
        // before the request starts, so the following fetch is at least 30 minutes away whatever
        // the outcome. A stored time that cannot be parsed counts as not due.
        boolean gotoFreshCats = false;
        String nextUpdateTxt = Utils.readFile("next_cats_update.skill.ini");
        if (Utils.isNullOrEmpty(nextUpdateTxt)) {
            gotoFreshCats = true;
            updateCatsCache();
        } else {
            Date nextUpdateDate = Utils.deformat(nextUpdateTxt, "yyyy-MM-dd HH:mm:ss");
            if (nextUpdateDate != null && nextUpdateDate.before(new Date())) {
                gotoFreshCats = true;
                updateCatsCache();
            }
        }

        if (gotoFreshCats) {
            new PullCatThread().start();
        } else {
            fillCats(null);
        }
    }


    /**
     * Uses catsText when given, and otherwise cats_cache.skill.ini. Utils.filterModeCats fills
     * allCatsArr from the full list with "tx". The grid and the fixed strip both use that result,
     * while catsJSONArray keeps the full list. Any exception is shown as a long toast with its
     * message.
     */
    private void fillCats(String catsText) {
        if (Utils.isNullOrEmpty(catsText)) {
            catsText = Utils.readFile("cats_cache.skill.ini");
        }

        try {
            JSONArray originalCatsArr = new JSONArray(catsText);
            // The filter dialog then picks from these categories, cached or fetched.
            catsJSONArray = originalCatsArr;
            JSONArray allCatsArr = new JSONArray();
            Utils.filterModeCats(originalCatsArr, allCatsArr, "tx");

            int catCount = allCatsArr.length();
            LayoutInflater inflater = LayoutInflater.from(context);
            JSONArray allCatsInfoArr4Grid = new JSONArray();

            // The grid gets its own array of the filtered items, which its click listener indexes
            // by position.
            for (int i = 0; i < catCount; i++) {
                JSONObject catItem = allCatsArr.getJSONObject(i);
                allCatsInfoArr4Grid.put(catItem);
            }

            CatsAdapter catsAdapter = new CatsAdapter(TxHomeActivity.this, allCatsInfoArr4Grid);
            categoriesGridView.setAdapter(catsAdapter);

            categoriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        JSONObject selectedItem = allCatsInfoArr4Grid.getJSONObject(position);
                        String selectedCat = selectedItem.getString("id");

                        // Same toggle as the fixed strip, but tabLevel "float" makes listResults
                        // show the header. Only the grid is repainted here.
                        if (selectedCat.equalsIgnoreCase(filterByCategory)) {
                            filterByCategory = "";
                        } else {
                            filterByCategory = selectedCat;
                        }

                        tabLevel = "float";
                        resetTabGroup(categoriesGridView);
                        loadTabResults();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            //tab categories
            for (int i = 0; i < catCount; i++) {
                // Each category adds one home_fixed_tab_item whose tabInnerItem label carries the
                // name and id. resetFixedTabGroup expects that label to be the item's second
                // child.
                JSONObject catItem = allCatsArr.getJSONObject(i);
                View tabItemView = inflater.inflate(R.layout.home_fixed_tab_item, null);
                TextView tabItem = (TextView) tabItemView.findViewById(R.id.tabInnerItem);
                tabItem.setText(catItem.getString("name"));
                tabItem.setTag(catItem.getString("id"));
                tabItem.setOnClickListener(activityListener);
                fixedTabsInnerBoxView.addView(tabItemView);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores now plus 30 minutes in the yyyy-MM-dd HH:mm:ss format that onCreate parses back.
     */
    private void updateCatsCache() {
        Date nextUpdateTime = Utils.minuteAfter(new Date(), 30);
        String nextUpdateTxt = Utils.formatDate(nextUpdateTime, "yyyy-MM-dd HH:mm:ss");
        Utils.saveFile("next_cats_update.skill.ini", nextUpdateTxt);
    }

    /**
     * Blocking request to /app/search for LesConst.TOP_10 products from offset start, built from
     * the shared filter fields. The reply is wrapped into msg for the caller to send, so this must
     * run off the main thread. On an exception, msg goes back unwrapped.
     */
    private void pullData(Message msg, int start) {
        try {
            RequestWS request = new RequestWS();
            Map<String, String> apiReqParams = new HashMap<String, String>();
            if (!Utils.isNullOrEmpty(filterByCategory)) {
                apiReqParams.put("filter_by_category", "" + filterByCategory);
            }
            if (!Utils.isNullOrEmpty(searchByKeyword)) {
                apiReqParams.put("filter_by_keyword", "" + searchByKeyword);
            }

            // For example, tabType "sell" or "buy" (matching AppConst.SELL or BUY, ignoring case)
            // sends trade_type, while "all" sends filter_type=all.
            if (AppConst.SELL.equalsIgnoreCase(tabType) || AppConst.BUY.equalsIgnoreCase(tabType)) {
                apiReqParams.put("trade_type", "" + tabType);
            } else if (!Utils.isNullOrEmpty(tabType)) {
                apiReqParams.put("filter_type", "" + tabType);
            }

            // When non-empty, quality.skill.ini is passed through as is_digital. pullCatData reads
            // the same file.
            String is_digital = Utils.readFile("quality.skill.ini");
            if (!Utils.isNullOrEmpty(is_digital)) {
                apiReqParams.put("is_digital", "" + is_digital);
            }

            //检索类型
            apiReqParams.put("product_type", AppConst.DIGITAL);

            // s is the offset and l the page size. loadMore supplies the offset, and the initial
            // and tab loads use 0.
            apiReqParams.put("s", "" + start);
            apiReqParams.put("l", "" + LesConst.TOP_10);

            String url = LesConst.WEB_SERVICE_ROOT + "/app/search";
            String content = request.request(context, apiReqParams, url);
            MsgWrapper.wrap(content, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its reply goes to respHandler, which also reveals the main page.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Restarts paging from offset 0 with the current filters. hasMore and loading are reset so the
     * new list can page again. progressDialog is assigned right after the thread starts, and
     * tabRespHandler checks it for null before cancelling.
     */
    private void loadTabResults() {
        hasMore = true;
        loading = false;

        new PullTabThread().start();

        progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
        progressDialog.show();
    }

    // 视图类读取数据的子线程
    class PullTabThread extends Thread {
        /**
         * Its reply goes to tabRespHandler, which fills the list without caching it.
         */
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            tabRespHandler.sendMessage(msg);
        }
    }

    /**
     * Swaps the guide view for the main page. The bundle is not read.
     */
    private void showPage(Bundle data) {
        mainPageView.setVisibility(View.VISIBLE);
        guide0BoxView.setVisibility(View.GONE);
    }



    /**
     * Requests up to AppConst.TOP_100 navigation categories for mode AppConst.APP_ID, adding
     * is_digital from quality.skill.ini when it is set.
     */
    private void pullCatData(Message msg) {
        try {
            RequestWS request = new RequestWS();
            Map<String, String> apiReqParams = new HashMap<String, String>();
            String isDigital = Utils.readFile("quality.skill.ini");
            if (!Utils.isNullOrEmpty(isDigital)) {
                apiReqParams.put("is_digital", "" + isDigital);
            }
            apiReqParams.put("mode", AppConst.APP_ID);
            apiReqParams.put("l", "" + AppConst.TOP_100);
            String url = LesConst.WEB_SERVICE_ROOT + "/navcategories";
            String content = request.request(context, apiReqParams, url);
            MsgWrapper.wrap(content, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Started at launch when the cache is due, and from the filter dialog when no list is held.
     * Both replies go to catRespHandler.
     */
    class PullCatThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullCatData(msg);
            catRespHandler.sendMessage(msg);
        }
    }


    /**
     * Starts TabMainActivity on tab1 rather than reloading in place. This activity is not finished
     * here.
     */
    protected void reloadPage() {
        //reload
        Bundle bundle = new Bundle();
        bundle.putString("tab", "tab1");
        Intent intent = new Intent(this, TabMainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Back key down is reported as handled, so the base class does not act on it. Other keys and
     * actions go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Unlike readTabResults, this caches the list text and schedules showPage.
     */
    private void readInitialResults(Bundle data) {
        itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        String proListText = data.getString(AppConst.RESULT_LIST);
        fillListResults(proListText, true);

        delayShowPage(data);
    }

    /**
     * Reveals the main page 1500 ms later, on the thread that creates this Handler, which is the
     * main thread when called from respHandler. Exceptions are printed.
     */
    private void delayShowPage(final Bundle data) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    showPage(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    /**
     * Fills the list without caching and without touching the guide or main page visibility.
     */
    private void readTabResults(Bundle data) {
        itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        String proListText = data.getString(AppConst.RESULT_LIST);
        fillListResults(proListText, false);
    }

    /**
     * Empties the current adapter, then rebuilds it from proListText, or shows the no-results box
     * when the text is null. With cacheIt, the text is stored in tabs_results under tabType plus
     * the current minute, so a second store for the same tab in the same minute replaces the
     * first.
     */
    private void fillListResults(String proListText, boolean cacheIt) {
        if (adapter != null) {
            adapter.setProArr(null);
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }

        if (proListText != null) {
            listResults(proListText);
        } else {
            showNoResults();
        }

        if (cacheIt) {
            String keyTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
            SharedPreferences pre = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            editor.putString(tabType + keyTime, proListText).commit();
        }
    }

    /**
     * Shows the list, hides the failure box, replaces the adapter with one built from the new
     * page, then sets the header and fixed-strip visibility.
     */
    private void listResults(String proListText) {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);

        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }

        initAdapter(proListText);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The first call only sets the flag. Later calls show the fixed strip and hide the header
        // when tabLevel is "fixed", and do the reverse otherwise.
        if (pageLoaded) {
            if ("fixed".equals(tabLevel)) {
                fixedTabsBoxWrapperView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
            } else {
                fixedTabsBoxWrapperView.setVisibility(View.GONE);
                headerView.setVisibility(View.VISIBLE);
            }
        } else {
            pageLoaded = true;
        }
    }

    /**
     * Parses the page, shows or hides the no-results box, and replaces adapter with a new
     * two-column adapter wired to activityListener and rootActivityListener. A page shorter than
     * LesConst.TOP_10 means there is no more; for example, 7 products sets hasMore to false. When
     * parsing fails, the exception is printed and adapter keeps its previous value.
     */
    private void initAdapter(String proListText) {
        try {
            JSONArray proArr = null;
            if (proListText != null) {
                proArr = new JSONArray(proListText);
            }

            if (proArr == null || proArr.length() == 0) {
                showNoResults();
            } else {
                hideNoResults();
            }

            int itemLayout = R.layout.list_item_2cols_box;
            adapter = new JsonColsProductListAdapter(context,
                    itemLayout,
                    proArr, activityListener, rootActivityListener
            );

            if (proArr.length() < LesConst.TOP_10) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the failure box as the empty state: a warning icon, the noData text, and a refresh
     * icon that cannot be clicked.
     */
    private void showNoResults() {
        refreshBtnView.setImageResource(R.drawable.icon_warn);
        refreshBtnView.setVisibility(View.VISIBLE);
        refreshBtnView.setClickable(false);
        loadFailedTextView.setText(getResources().getString(R.string.noData));
        loadFailedBoxView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the refresh icon clickable again and hides the box. The icon image is left as
     * showNoResults set it.
     */
    private void hideNoResults() {
        refreshBtnView.setClickable(true);
        loadFailedBoxView.setVisibility(View.GONE);
    }


    /**
     * Appends the new page in place to the array that adapter.getProArr() returns.
     * moreResultsHandler then calls notifyDataSetChanged. A page shorter than LesConst.TOP_10 ends
     * paging, and a parse error is printed without changing anything.
     */
    private void listMoreItems(String proListText) {
        try {
            JSONArray item_array = new JSONArray(proListText);
            JSONArray resultArray = adapter.getProArr();

            for (int i = 0; i < item_array.length(); i++) {
                resultArray.put(item_array.getJSONObject(i));
            }

            if (item_array.length() < LesConst.TOP_10) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // 当前页面可见item数量
        this.visibleItemCount = visibleItemCount;
        //最后一条可见项
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

        // The header turns invisible, keeping its space, once the last visible position passes 6.
        // For example, rows 3 to 7 visible gives 7 and hides it.
        if (6 < visibleLastIndex) {
            headerView.setVisibility(View.INVISIBLE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With no adapter yet, there is nothing to page.
        if (adapter == null) {
            return;
        }
        // Positions count the header first. For example, with 5 adapter rows the header is 0, the
        // rows are 1 to 5 and the footer is 6, so lastIndex is 6.
        int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1 + 1; //item最后一项的索引
                    /*
                     * OnScrollListener.SCROLL_STATE_IDLE 表示不滚动
                     * OnScrollListener.SCROLL_STATE_FLING  表示抛动
                     * OnScrollListener.SCROLL_STATE_TOUCH_SCROLL  表示滚动
                     */
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex
                && !loading) {
            // This flag keeps further idle events from starting a second request while one is in
            // flight. moreResultsHandler clears it when the reply arrives, loadMore when none goes out.
            loading = true;
            // The offset passed on is the number of products shown: two per row of
            // list_item_2cols_box, header not counted. A footer at 6 requests from offset 10.
            loadMore((lastIndex - 1) * 2);
        }
    }

    /**
     * Fetches only while the offset is below itemCount and hasMore holds. For example, offset 10
     * with 25 reported fetches, while offset 30 does not. When a request goes out, the footer
     * shows until moreResultsHandler hides it.
     */
    public void loadMore(final int start) {
        if (start < itemCount && hasMore) {
            loadMoreView.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg, start);
                    moreResultsHandler.sendMessage(msg);
                }
            }.start();
        } else {
            loading = false;
        }
    }

}
