/*
 * Robolectric tests for the start-up path and its helpers. Before GameActivity is built,
 * Phone.prepare sets whether the overlay may be drawn and sets the signing certificate. Each start
 * test therefore takes one of two paths: without permission, a Toast and the overlay settings
 * screen; with it, the signature warning. Other tests check that a crash gives one report and
 * reaches the earlier handler, that isPackageInstalled needs every name, and where the menu panel
 * goes.
 */
package com.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.example.game.Phone;
import com.example.game.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KotlinMainTest {

    @Test
    public void startWithoutOverlayPermissionAsksForItAndSkipsKotlinStart() {
        // prepare must come before the build, because setup runs onCreate, which calls Start.
        Phone.prepare(false);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertEquals("请授予悬浮窗权限后重新打开游戏", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The settings intent names this app's package as a package: URI and must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals("package:com.example.game", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // only ShowHelp's dialog: KotlinStart's warning did not come
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("帮助", Screen.texts(ShadowDialog.getLatestDialog()).get(0).getText().toString());
    }

    @Test
    public void startWithOverlayPermissionRunsKotlinStartWhichRefusesTheStandInSignature() {
        Phone.prepare(true);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The warning is the first dialog shown, ahead of the help dialog that onCreate shows
        // after Start.
        AlertDialog warning = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        List<TextView> texts = Screen.texts(warning);
        // The three texts are the title, the message and a single positive button, so there is no
        // second button.
        assertEquals(3, texts.size());
        assertEquals("提示", texts.get(0).getText().toString());
        assertTrue(texts.get(1).getText().toString().contains("非法签名，请勿二改!"));
        // The third text must be the positive button itself, not a label beside it.
        assertEquals(warning.getButton(AlertDialog.BUTTON_POSITIVE), texts.get(2));
        assertEquals("打开原游戏下载链接", texts.get(2).getText().toString());

        texts.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://download.example/game", intent.getDataString());
    }

    @Test
    public void crashGivesOneReportAndReachesThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is set before the activity starts, so the CrashHandler created then wraps
        // this lambda as its previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        try {
            Phone.prepare(true);
            // Start installs the handler with false, KotlinStart calls init again with true
            GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            RuntimeException crash = new RuntimeException("boom in the game");
            // Calls the installed default handler directly, as the runtime would for an uncaught
            // exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            String report = new String(Files.readAllBytes(new File(activity.getFilesDir(), "crash.log").toPath()), "UTF-8");
            assertTrue(report.contains("java.lang.RuntimeException: boom in the game"));
            // flag: true shows that the second init call replaced the first value on the same
            // handler.
            assertTrue(report.contains("flag: true"));
            // A single time: line means a single report, so the second init did not chain a second
            // CrashHandler.
            assertEquals(report.indexOf("time: "), report.lastIndexOf("time: "));
            // The crash reached the earlier handler exactly once and unchanged.
            assertEquals(List.of(crash), passedOn);
        } finally {
            // Restores the JVM-wide default handler so later tests do not run with this one.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void isPackageInstalledNeedsEveryNamedPackage() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo huati = new PackageInfo();
        huati.packageName = "com.huati";
        // Only com.huati is installed on the shadow package manager.
        shadowOf(context.getPackageManager()).installPackage(huati);

        assertTrue(KotlinMain.isPackageInstalled(context, new String[] {"com.huati"}));
        // The result is false when one of two names is missing, so the check needs all names, not
        // any of them.
        assertFalse(KotlinMain.isPackageInstalled(context, new String[] {"com.huati", "com.quark.browser"}));
    }

    @Test
    public void menuIsAPanelOnTheActivityWindowTitledWithTheAppLabel() {
        // A plain Activity is enough here, because the panel goes on the activity's own window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KotlinMenu menu = new KotlinMenu(activity);
        menu.SetWindowManagerActivity();
        menu.ShowMenu();

        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        List<View> views = windowManager.getViews();
        // The panel is the last view added to the activity's window manager.
        View panel = views.get(views.size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, params.type);
        assertEquals(activity.getActivityToken(), params.token);
        // The panel's first child is the title, which carries the app label.
        assertEquals("示例游戏", ((TextView) ((ViewGroup) panel).getChildAt(0)).getText().toString());
    }
}
