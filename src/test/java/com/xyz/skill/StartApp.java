package com.xyz.skill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.xyz.skill.support.TestBackend;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the back-end replacement on a free port, then TabMainActivity built under Robolectric as the
 * host would launch it. Prints what its first screen shows once the feed has loaded.
 * Run by name (README); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestBackend backend = TestBackend.start();
        try {
            TabMainActivity activity = Robolectric.buildActivity(TabMainActivity.class).setup().get();
            // Robolectric's TabHost keeps the tab's intent but starts no activity in it: start it as the
            // phone's LocalActivityManager would.
            TabHost.TabSpec spec = shadowOf(activity.getTabHost()).getCurrentTabSpec();
            Intent content = shadowOf(spec).getContentAsIntent();
            Activity tab = Robolectric.buildActivity(
                    Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content).setup().get();
            // 等待首页的技能贴列表从后端返回
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            StringBuilder screen = new StringBuilder();
            dump(tab.getWindow().getDecorView(), screen);
            dump(activity.getWindow().getDecorView(), screen);
            System.out.println("==== TabMainActivity, " + spec.getTag() + ": " + tab.getClass().getSimpleName() + " ====");
            System.out.println(screen);
        } finally {
            backend.stop();
        }
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out);
            }
        }
    }
}
