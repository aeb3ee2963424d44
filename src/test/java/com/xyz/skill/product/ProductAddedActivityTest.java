/*
 * Robolectric tests for ProductAddedActivity, the page shown after a product is posted, run
 * against a shared TestBackend. open() builds the activity with pro_id and product_type extras and
 * waits for its loading dialog to close. payState reads the product back from /app/item as a given
 * user, so payments can be checked on the server side as well as in the UI. reset() logs out,
 * restores the service root and clears the static ActivityBase.proIdUpd and proUpd. p6 sets those
 * fields to act as a payment page's result, and they would otherwise carry into other tests.
 */
package com.xyz.skill.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.skill.LoginActivity;
import com.xyz.skill.R;
import com.xyz.skill.TabMainActivity;
import com.xyz.skill.base.ActivityBase;
import com.xyz.skill.profile.DepositSettingsActivity;
import com.xyz.skill.profile.OpenMembershipActivity;
import com.xyz.skill.profile.order.StartTransactionActivity;
import com.xyz.skill.profile.product.MyProductsActivity;
import com.xyz.skill.profile.product.MyTasksActivity;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 产品发布成功页 P1–P7：关闭回首页、更多选项、保证金、任务充值、会员、已缴标记、关广告 */
@RunWith(RobolectricTestRunner.class)
public class ProductAddedActivityTest {

    /**
     * Started once for the class and stopped after the last test.
     */
    private static TestBackend backend;
    /**
     * Kept so that loadErrors' redirect to a closed port can be undone before the next test.
     */
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
        root = LesConst.WEB_SERVICE_ROOT;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        Ui.logout();
        LesConst.WEB_SERVICE_ROOT = root;
        // The paid marker is static state read on resume; clearing both fields keeps a marker from
        // one test out of the next.
        ActivityBase.proIdUpd = null;
        ActivityBase.proUpd = null;
    }

    private static ActivityController<ProductAddedActivity> open(String proId, String type) {
        Intent intent = new Intent().putExtra("pro_id", proId).putExtra("product_type", type);
        // setup() runs through resume, which starts the product load this helper waits on.
        ActivityController<ProductAddedActivity> c = Robolectric.buildActivity(ProductAddedActivity.class, intent).setup();
        // Waits on the loading dialog, so callers see the finished state of the page, including
        // any error toast or started activity.
        Ui.waitFor(() -> !c.get().loadingDialog.isShowing());
        return c;
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private JSONObject payState(long user, String proId) throws Exception {
        // Posts as the given user because balance and paid flags in the reply depend on who asks.
        String reply = backend.post("/app/item", Map.of("item_id", proId, "log_ui", "" + user));
        // item_info holds my_post_balance and recharge_payed, which the payment tests check.
        return new JSONObject(reply).getJSONObject("item_info");
    }

    // 余额足够时从余额支付任务充值，后端扣款并记为已付，再打开时按钮不再出现
    @Test
    public void p4TaskRechargePaidFromBalance() throws Exception {
        Ui.login(1, "alice");
        ProductAddedActivity a = open("212", AppConst.TASK).get();
        // A task product shows only the recharge button; the guarantee button is for digital
        // products.
        assertEquals(View.GONE, a.findViewById(R.id.guaranteeBtn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.taskRechargeBtn).getVisibility());

        a.findViewById(R.id.taskRechargeBtn).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        // The dialog offers balance payment with the current balance in its label, ¥100.00 here.
        assertEquals("余额支付(¥100.00)", ((TextView) pay.findViewById(R.id.balanceBtnText)).getText().toString());
        click(pay, R.id.balanceBtn);
        Ui.toast("支付成功");
        assertEquals(View.GONE, a.findViewById(R.id.taskRechargeBtn).getVisibility());
        JSONObject state = payState(1, "212");
        // The balance drops from the 100.00 in the label to 50.00, so 50.00 was charged.
        assertEquals("50.00", state.getString("my_post_balance"));
        // The server records the recharge as paid, which is what hides the button when the page is
        // opened again.
        assertEquals(1, state.getInt("recharge_payed"));

        ProductAddedActivity again = open("212", AppConst.TASK).get();
        assertEquals(View.GONE, again.findViewById(R.id.taskRechargeBtn).getVisibility());
    }

    // 余额不足直接去支付渠道；余额足够时对话框里也可选渠道；他人的任务余额支付失败，余额不变
    @Test
    public void p4TaskRechargeThroughChannelsOrRefused() throws Exception {
        Ui.login(2, "bob");
        // bob's balance does not cover the recharge, so the click skips the dialog and opens the
        // payment channels directly.
        ProductAddedActivity a = open("213", AppConst.TASK).get();
        a.findViewById(R.id.taskRechargeBtn).performClick();
        Intent i = Ui.started(a, StartTransactionActivity.class);
        assertEquals("213", i.getStringExtra("pro_id"));
        assertEquals("recharge", i.getStringExtra("transaction"));

        Ui.login(1, "alice");
        // Balance before the refused payment, to show afterwards that nothing was deducted.
        String balance = payState(1, "213").getString("my_post_balance");
        a = open("213", AppConst.TASK).get();
        a.findViewById(R.id.taskRechargeBtn).performClick();
        // Even with enough balance, the dialog can still route to the channel page for the same
        // product.
        click(ShadowDialog.getLatestDialog(), R.id.channelsBtn);
        assertEquals("213", Ui.started(a, StartTransactionActivity.class).getStringExtra("pro_id"));
        a.findViewById(R.id.taskRechargeBtn).performClick();
        // Balance payment for a task owned by someone else fails.
        click(ShadowDialog.getLatestDialog(), R.id.balanceBtn);
        // The failure surfaces as the generic network message, and the recharge button stays
        // visible.
        Ui.toast("网络不给力，请检查网络后重试");
        assertEquals(View.VISIBLE, a.findViewById(R.id.taskRechargeBtn).getVisibility());
        assertEquals(balance, payState(1, "213").getString("my_post_balance"));
    }

    // 提示与各按钮：数字产品显示保证金按钮，各按钮打开各自页面
    @Test
    public void p1p2p3p5p7DigitalProductButtonsAndOptions() {
        Ui.login(1, "alice");
        ProductAddedActivity a = open("201", AppConst.DIGITAL).get();
        Spanned tip = (Spanned) ((TextView) a.findViewById(R.id.checkTip)).getText();
        // The tip must carry exactly one colour span.
        ForegroundColorSpan[] red = tip.getSpans(0, tip.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        // The span covers only "30分钟", in opaque red 0xffff0000.
        assertEquals("30分钟", tip.subSequence(tip.getSpanStart(red[0]), tip.getSpanEnd(red[0])).toString());
        assertEquals(0xffff0000, red[0].getForegroundColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.guaranteeBtn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.taskRechargeBtn).getVisibility());

        a.findViewById(R.id.closeBtn).performClick();
        // Close returns to the main tabs on tab0.
        assertEquals("tab0", Ui.started(a, TabMainActivity.class).getStringExtra("tab"));
        a.findViewById(R.id.guaranteeBtn).performClick();
        // The deposit page is opened with back set to "1".
        assertEquals("1", Ui.started(a, DepositSettingsActivity.class).getStringExtra("back"));
        a.findViewById(R.id.buyMemberBtn).performClick();
        Ui.started(a, OpenMembershipActivity.class);

        a.findViewById(R.id.itemOpt).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.manItemsOpt);
        Ui.started(a, MyProductsActivity.class);
        a.findViewById(R.id.itemOpt).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.completeItemOpt);
        assertEquals("201", Ui.started(a, CompleteProductActivity.class).getStringExtra("pro_id"));
        a.findViewById(R.id.itemOpt).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.postOpt);
        // postOpt opens a second dialog for choosing what to create, which is used instead of the
        // options dialog from then on.
        Dialog create = ShadowDialog.getLatestDialog();
        assertTrue(create.isShowing());
        click(create, R.id.createDigitalOpt);
        Ui.started(a, AddProductActivity.class);

        a.findViewById(R.id.shutAdsBtn).performClick();
        // Shutting the ads hides the whole banner container, not only the button.
        assertEquals(View.GONE, a.findViewById(R.id.bannerContainerBox).getVisibility());

        ProductAddedActivity task = open("212", AppConst.TASK).get();
        task.findViewById(R.id.itemOpt).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.manItemsOpt);
        // For a task product the same manage option goes to MyTasksActivity rather than
        // MyProductsActivity.
        Ui.started(task, MyTasksActivity.class);
    }

    // 支付页写入的标记只对同一产品、且为 guarantee 时生效，在 onResume 时显示
    @Test
    public void p6GuaranteePaidMarkerOnResume() {
        Ui.login(1, "alice");
        ActivityController<ProductAddedActivity> c = open("201", AppConst.DIGITAL);
        TextView label = c.get().findViewById(R.id.guarantee);
        // The label before any marker, to show that a mismatched marker changes nothing.
        String unpaid = label.getText().toString();

        // A guarantee marker for another product, 204, must be ignored.
        ActivityBase.proIdUpd = "204";
        ActivityBase.proUpd = "guarantee";
        // pause().resume() drives onResume, where the marker is read.
        c.pause().resume();
        assertEquals(unpaid, label.getText().toString());

        // proUpd is still "guarantee" from before; only the product id changes, and now it matches
        // 201.
        ActivityBase.proIdUpd = "201";
        c.pause().resume();
        assertEquals("已缴纳保证金", label.getText().toString());
    }

    // 加载失败：未登录去登录页，产品不存在提示 404 文本，连不上提示网络
    @Test
    public void loadErrors() throws Exception {
        // reset() logged out, so loading sends the user to the login page with a tip.
        ProductAddedActivity a = open("212", AppConst.TASK).get();
        Intent login = Ui.started(a, LoginActivity.class);
        assertEquals("请先登录你的帐户", login.getStringExtra("tip"));

        Ui.login(1, "alice");
        // Product 999 does not exist; the server's message reaches the user as a toast.
        open("999", AppConst.TASK);
        assertEquals("产品不存在", ShadowToast.getTextOfLatestToast());

        // Port 0 makes the system choose a free port; the socket is closed when the block ends, so
        // the root points at a port with nothing listening and the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            LesConst.WEB_SERVICE_ROOT = "http://localhost:" + s.getLocalPort();
        }
        open("212", AppConst.TASK);
        // A refused connection gives the network message rather than a server message.
        assertEquals("网络不给力，请检查网络后重试", ShadowToast.getTextOfLatestToast());
    }
}
