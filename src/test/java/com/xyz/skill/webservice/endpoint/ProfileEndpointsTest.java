/*
 * Checks the profile web-service request classes against a local test backend, with user 1 ("小艾")
 * logged in. The backend lives in a static field, started once before the class and stopped once
 * after it. The Robolectric application context is handed to every request. Each test sends a
 * request, parses the reply string as JSON and turns it into a short value through the ok, fail
 * and page helpers, so expected results fit in one string. Some tests write orders and then read
 * them back through MyOrderWS or a list request to prove the change is visible.
 */
package com.xyz.skill.webservice.endpoint;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;
import com.xyz.skill.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;
import com.xyz.skill.webservice.endpoint.v2profile.BoughtOrdersWS;
import com.xyz.skill.webservice.endpoint.v2profile.CancelOrderWS;
import com.xyz.skill.webservice.endpoint.v2profile.MyFollowingBizsWS;
import com.xyz.skill.webservice.endpoint.v2profile.MyOrderItemsWS;
import com.xyz.skill.webservice.endpoint.v2profile.MyOrderWS;
import com.xyz.skill.webservice.endpoint.v2profile.ShowProfileWS;
import com.xyz.skill.webservice.endpoint.v2profile.SoldOrdersWS;
import com.xyz.skill.webservice.endpoint.v2profile.UpdateOrderWS;
import com.xyz.skill.webservice.endpoint.v3profile.MyOrdersWS;
import com.xyz.skill.webservice.endpoint.v3profile.MyWorkSheetsWS;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** v2profile/v3profile 的 WS 类 W1–W11，小艾（用户 1）登录 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEndpointsTest {

    private static TestBackend backend;
    private Context ctx;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        // Runs before each test, so every test starts as user 1 even if an earlier test called
        // Ui.logout.
        Ui.login(1, "小艾");
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * The raw reply is the assertion message, so a failed check shows the whole reply; the parsed
     * object is returned for further getters.
     */
    private static JSONObject ok(String reply) throws Exception {
        JSONObject r = new JSONObject(reply);
        assertEquals(reply, 1, r.getInt("status"));
        return r;
    }

    /** 失败回复的失败键及其文字 */
    private static String fail(String reply) throws Exception {
        JSONObject r = new JSONObject(reply);
        assertEquals(reply, 0, r.getInt("status"));
        // Takes the reply's second key as the failure key, so this relies on the parsed object
        // keeping key order with status first; a reply {"status":0,"logged_in":"请先登录"} gives
        // "logged_in:请先登录".
        return r.names().getString(1) + ":" + r.getString(r.names().getString(1));
    }

    /** 列表的总数与本页各行的 id，如 "2:503,501" */
    private static String page(String reply) throws Exception {
        JSONObject r = ok(reply);
        JSONArray rl = r.getJSONArray("rl");
        StringBuilder ids = new StringBuilder(r.getInt("rc") + ":");
        // An empty row list leaves only the total and colon, e.g. "1:" when the page starts past
        // the only row.
        for (int i = 0; i < rl.length(); i++) ids.append(i == 0 ? "" : ",").append(rl.getJSONObject(i).getLong("id"));
        return ids.toString();
    }

    private JSONObject order(String id) throws Exception {
        // Used to read an order back after another request changed it; the page arguments 0 and 10
        // don't affect the "order" object.
        return ok(new MyOrderWS().request(ctx, id, 0, 10)).getJSONObject("order");
    }

    @Test
    public void w1SellerAddsADeliveryNumber() throws Exception {
        assertEquals("YT2024060401", ok(new AddOrderDeliveryInfoWS().request(ctx, "504", "YT2024060401")).getString("delivery_no"));
        assertEquals("YT2024060401", order("504").getString("delivery_no"));
    }

    @Test
    public void w2BoughtOrdersPagedWithExtraArgs() throws Exception {
        // The total stays 2 while only one id comes back, so the two ints narrow the page and not
        // the filter.
        assertEquals("2:501", page(new BoughtOrdersWS().request(ctx, null, 1, 1)));
        assertEquals("1:503", page(new BoughtOrdersWS().request(ctx, Map.of("order_type", "product"), 0, 10)));
        // 调用方的参数与固定参数同名时先发，以它为准
        assertEquals("2:501", page(new BoughtOrdersWS().request(ctx, Map.of("s", "1"), 0, 10)));
    }

    @Test
    public void w3BuyerCancelsAnOrder() throws Exception {
        // After cancelling, the product-type bought list is read again to show the new status on
        // the list row too.
        assertEquals("cancelled", ok(new CancelOrderWS().request(ctx, "503")).getString("order_status"));
        JSONArray bought = ok(new BoughtOrdersWS().request(ctx, Map.of("order_type", "product"), 0, 10)).getJSONArray("rl");
        assertEquals("cancelled", bought.getJSONObject(0).getString("order_status"));
        assertEquals("error_404:订单不存在", fail(new CancelOrderWS().request(ctx, null)));
    }

    @Test
    public void w4FollowedShopsPaged() throws Exception {
        JSONObject bob = ok(new MyFollowingBizsWS().request(ctx, 0, 10)).getJSONArray("rl").getJSONObject(0);
        assertEquals("小波", bob.getString("name"));
        assertEquals(4, bob.getInt("product_count"));
        // The total is still 1, but a page starting at 1 has no rows.
        assertEquals("1:", page(new MyFollowingBizsWS().request(ctx, 1, 10)));
    }

    @Test
    public void w5OrderItemsPaged() throws Exception {
        // Order 501 has two items; a one-row page from position 1 returns the second, 5012.
        assertEquals("2:5012", page(new MyOrderItemsWS().request(ctx, "501", 1, 1)));
        assertEquals("error_404:订单不存在", fail(new MyOrderItemsWS().request(ctx, "999", 0, 10)));
    }

    @Test
    public void w6OneOrderWithItems() throws Exception {
        JSONObject r = ok(new MyOrderWS().request(ctx, "501", 0, 10));
        // page is reused on the re-serialised reply because MyOrderWS replies carry rc and rl
        // beside the order.
        assertEquals("2:5011,5012", page(r.toString()));
        assertEquals("150.00", r.getJSONObject("order").getString("total"));
        assertEquals("小波", r.getJSONObject("order").getString("seller_name"));
        assertEquals("error_404:订单不存在", fail(new MyOrderWS().request(ctx, null, 0, 10)));
    }

    @Test
    public void w7MyProfileWithMyPostsPaged() throws Exception {
        JSONObject r = ok(new ShowProfileWS().request(ctx, 5, 5));
        assertEquals("小艾", r.getJSONObject("user_info").getString("name"));
        assertEquals("吉他", r.getJSONObject("user_info").getJSONArray("outbound_skills").getJSONObject(0).getString("name"));
        // 小艾的 7 个技能贴，最后一页 2 个
        assertEquals("7:120,123", page(r.toString()));
    }

    @Test
    public void w8SoldOrders() throws Exception {
        assertEquals("2:504,502", page(new SoldOrdersWS().request(ctx, null, 0, 10)));
    }

    @Test
    public void w9SellerUpdatesTheStatus() throws Exception {
        assertEquals("done", ok(new UpdateOrderWS().request(ctx, "502", "done")).getString("order_status"));
        assertEquals("done", order("502").getString("order_status"));
    }

    @Test
    public void w10AllMyOrdersByType() throws Exception {
        // With no type filter, the list covers both sides of user 1's orders: the bought ones
        // (501, 503) and the sold ones (502, 504).
        assertEquals("4:504,503,502,501", page(new MyOrdersWS().request(ctx, null, 0, 10)));
        assertEquals("1:503", page(new MyOrdersWS().request(ctx, "product", 0, 10)));
    }

    @Test
    public void w11WorkSheetsByTypeAndSubtype() throws Exception {
        // An empty string and null both act as "no filter" for the type, as the next line shows
        // with null.
        assertEquals("3:603,602,601", page(new MyWorkSheetsWS().request(ctx, "", null, 0, 10)));
        assertEquals("2:603,601", page(new MyWorkSheetsWS().request(ctx, null, "quality", 0, 10)));
        assertEquals("1:603", page(new MyWorkSheetsWS().request(ctx, "refund", "quality", 0, 10)));
    }

    @Test
    public void loggedOutCallsAreRefused() throws Exception {
        Ui.logout();
        // Both a list request and a write request get the same login failure.
        assertEquals("logged_in:请先登录", fail(new MyOrdersWS().request(ctx, null, 0, 10)));
        assertEquals("logged_in:请先登录", fail(new CancelOrderWS().request(ctx, "501")));
        Ui.login(1, "小艾");
        // After logging back in, order 501 is still "paid", which shows that the refused cancel
        // changed nothing.
        assertEquals("paid", order("501").getString("order_status"));
    }
}
