package com.xyz.skill.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.xyz.app.constant.AppConst;
import com.xyz.state.UserState;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Waiting for the app's background requests, the screen it opens next, and the logged-in user, for the tests. */
public final class Ui {

    private Ui() {
    }

    /** Runs the main looper, its clock included, until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in 10 s");
    }

    /** Lets requests in flight come back and their handlers run, for when nothing visible is awaited. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until every thread that the screen's class started has ended. */
    public static void threadsEnd(Class<?> screen) {
        String prefix = screen.getName() + "$";
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(prefix)));
    }

    /** Waits until the latest toast shows this text. */
    public static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next screen the activity started: it must be target; its intent, for the extras. */
    public static Intent started(Activity a, Class<?> target) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no screen started", i);
        assertEquals(target.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The state a login leaves: the user with this id, as the app's own login sets it. */
    public static void login(long userId, String name) {
        AppConst.userState = new UserState();
        AppConst.userState.setLoggedIn(true, userId, name, "", 0, "");
    }

    public static void logout() {
        AppConst.userState = new UserState();
    }
}
