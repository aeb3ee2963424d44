/*
 * Robolectric tests for ProductBaseInfoSetActivity, which builds its form from the shared
 * AppConst.proEditState draft and saves trade type, title, description and support options.
 * reset() logs in as alice and clears the draft so each test starts from the defaults. icon()
 * reads which drawable resource a box's first image was created from, so the picked, unpicked, on
 * and off states can be checked. saveWith fills both inputs, clicks save and returns the toast
 * that results.
 */
package com.xyz.skill.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xyz.app.constant.AppConst;
import com.xyz.skill.R;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;
import com.xyz.state.ProductEditState;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 产品基本信息 B1–B2：按编辑状态预填、选择、检查与保存、返回 */
@RunWith(RobolectricTestRunner.class)
public class ProductBaseInfoSetActivityTest {

    private static TestBackend backend;

    @BeforeClass
    public static void startBackend() {
        // One backend serves both tests; b1b2 also queries it directly to confirm the save.
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        Ui.login(1, "alice");
        // The draft is static and shared across activities, so clearing it keeps one test's values
        // from prefilling another's form.
        AppConst.proEditState.clear();
    }

    private static int icon(ProductBaseInfoSetActivity a, int boxId) {
        ImageView v = (ImageView) ((LinearLayout) a.findViewById(boxId)).getChildAt(0);
        // Compares resource ids instead of bitmaps: the drawable records the resource it was
        // created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String saveWith(ProductBaseInfoSetActivity a, String title, String desc) {
        ((EditText) a.findViewById(R.id.titleInp)).setText(title);
        ((EditText) a.findViewById(R.id.descInp)).setText(desc);
        // Clears earlier toasts so the wait below ends only on the toast from this save.
        ShadowToast.reset();
        a.findViewById(R.id.saveBtn).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    // 产品编辑页面经 setter 填好草稿（alice 的产品 201），表单按它预填；改交易类型、标题、描述与一项服务后保存，
    // 进入完善产品页面，后端的产品随之更新。清空草稿后，新表单回到默认：交易类型 normal、空标题、两项服务关闭
    @Test
    public void b1b2FormFromEditStateThenSave() {
        ProductEditState s = AppConst.proEditState;
        s.setProId("201");
        // Trade type "sell" is shown as tradeType2.
        s.setTradeType("sell");
        s.setTitle("吉他谱合集");
        s.setDetail("旧版");
        // An empty supportOffer leaves that option off, while "1" for supportCheck turns it on.
        s.setSupportOffer("");
        s.setSupportCheck("1");
        ProductBaseInfoSetActivity a = Robolectric.buildActivity(ProductBaseInfoSetActivity.class).setup().get();
        assertEquals(R.drawable.yespicked, icon(a, R.id.tradeType2));
        assertEquals("旧版", ((EditText) a.findViewById(R.id.descInp)).getText().toString());
        assertEquals(R.drawable.check_on, icon(a, R.id.supportCheck));

        a.findViewById(R.id.tradeType3).performClick();
        // Trade types are a single choice: picking tradeType3 unpicks tradeType2.
        assertEquals(R.drawable.nopicked, icon(a, R.id.tradeType2));
        assertEquals(R.drawable.yespicked, icon(a, R.id.tradeType3));
        a.findViewById(R.id.supportOffer).performClick();
        assertEquals(R.drawable.check_on, icon(a, R.id.supportOffer));
        // The title is padded with spaces; the search below finds it without them, so it is
        // trimmed before saving.
        assertEquals("已保存", saveWith(a, " 吉他谱合集（修订） ", "新版"));
        Ui.started(a, CompleteProductActivity.class);
        assertTrue(a.isFinishing());
        // tradeType3 was saved as "buy", since a search filtered on that trade type finds the new
        // title.
        assertTrue(backend.post("/app/search", Map.of("trade_type", "buy", "l", "99"))
                .contains("\"吉他谱合集（修订）\""));

        s.clear();
        a = Robolectric.buildActivity(ProductBaseInfoSetActivity.class).setup().get();
        // With an empty draft the form falls back to tradeType1, an empty title and supportCheck
        // off.
        assertEquals(R.drawable.yespicked, icon(a, R.id.tradeType1));
        assertEquals("", ((EditText) a.findViewById(R.id.titleInp)).getText().toString());
        assertEquals(R.drawable.check_off, icon(a, R.id.supportCheck));
    }

    // 保存前的检查：标题为空、超过 200 字、描述超过 2000 字，各自的提示，并把焦点放回该输入框，不发请求；返回
    @Test
    public void b1TitleAndDescriptionChecks() {
        ProductBaseInfoSetActivity a = Robolectric.buildActivity(ProductBaseInfoSetActivity.class).setup().get();
        EditText desc = a.findViewById(R.id.descInp);
        // A title of only spaces counts as empty.
        assertEquals("请输入标题", saveWith(a, "   ", ""));
        // 201 characters is one over the 200 limit, and focus returns to the title input.
        assertEquals("标题最多200个字", saveWith(a, "题".repeat(201), ""));
        assertTrue(a.findViewById(R.id.titleInp).hasFocus());
        // A title of exactly 200 passes, so the 2001-character description is the one rejected.
        assertEquals("描述最多2000个字", saveWith(a, "题".repeat(200), "述".repeat(2001)));
        assertTrue(desc.hasFocus());
        Ui.settle(300);
        // After settling, the latest toast is still the check message, so no request was sent to
        // replace it.
        assertEquals("描述最多2000个字", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.backBtn).performClick();
        // The back button finishes the page without saving.
        assertTrue(a.isFinishing());
    }
}
