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
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        Ui.login(1, "alice");
        AppConst.proEditState.clear();
    }

    private static int icon(ProductBaseInfoSetActivity a, int boxId) {
        ImageView v = (ImageView) ((LinearLayout) a.findViewById(boxId)).getChildAt(0);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String saveWith(ProductBaseInfoSetActivity a, String title, String desc) {
        ((EditText) a.findViewById(R.id.titleInp)).setText(title);
        ((EditText) a.findViewById(R.id.descInp)).setText(desc);
        ShadowToast.reset();
        a.findViewById(R.id.saveBtn).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    // 表单按编辑状态预填（新产品的默认：交易类型 normal、空标题、两项服务关闭），选择与切换，再保存。
    // ProductEditState 没有设置产品 id 的方法（首个提交的代码从不设置它），所以保存带的是空 id，后端拒绝
    @Test
    public void b1b2FormFromEditStateThenSave() {
        ProductBaseInfoSetActivity a = Robolectric.buildActivity(ProductBaseInfoSetActivity.class).setup().get();
        assertEquals(R.drawable.yespicked, icon(a, R.id.tradeType1));
        assertEquals(R.drawable.nopicked, icon(a, R.id.tradeType2));
        assertEquals("", ((EditText) a.findViewById(R.id.titleInp)).getText().toString());
        assertEquals(R.drawable.check_off, icon(a, R.id.supportOffer));

        a.findViewById(R.id.tradeType3).performClick();
        assertEquals(R.drawable.nopicked, icon(a, R.id.tradeType1));
        assertEquals(R.drawable.yespicked, icon(a, R.id.tradeType3));
        a.findViewById(R.id.supportOffer).performClick();
        assertEquals(R.drawable.check_on, icon(a, R.id.supportOffer));
        a.findViewById(R.id.supportCheck).performClick();
        a.findViewById(R.id.supportCheck).performClick();
        assertEquals(R.drawable.check_off, icon(a, R.id.supportCheck));

        assertEquals("服务暂时不可用，请稍后再试", saveWith(a, " 吉他谱合集（修订） ", "新版"));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }

    // 保存前的检查：标题为空、超过 200 字、描述超过 2000 字，各自的提示，并把焦点放回该输入框
    @Test
    public void b1TitleAndDescriptionChecks() {
        ProductBaseInfoSetActivity a = Robolectric.buildActivity(ProductBaseInfoSetActivity.class).setup().get();
        EditText desc = a.findViewById(R.id.descInp);
        assertEquals("请输入标题", saveWith(a, "   ", ""));
        assertEquals("标题最多200个字", saveWith(a, "题".repeat(201), ""));
        assertTrue(a.findViewById(R.id.titleInp).hasFocus());
        assertEquals("描述最多2000个字", saveWith(a, "题".repeat(200), "述".repeat(2001)));
        assertTrue(desc.hasFocus());
    }
}
