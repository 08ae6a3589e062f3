/*
 * Robolectric tests that start GameActivity and drive the help dialog it shows, clicking buttons
 * by their visible text. Each test starts from the help dialog captured in startGame and checks
 * what one button leads to: the never-show-again preference, the copied demo video and its dialog,
 * the notice page whose refusal closes the activity, showDialog's link buttons, and the unpacked
 * save archive.
 */
package com.android.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.example.game.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoDialogTest {
    private GameActivity activity;
    private AlertDialog help;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The help dialog is the latest one shown during setup, and the first test checks its
        // title.
        help = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the first shown text view whose text matches exactly, then idles the main looper so
     * posted work, such as dismissing or opening dialogs, runs before the assertions. If nothing
     * matches, it fails and lists the visible texts.
     */
    private static void click(Dialog dialog, String text) {
        for (TextView view : Screen.texts(dialog)) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + Screen.texts(dialog));
    }

    /**
     * Joins every shown text with a newline after each, so a title A and a button B read as A,
     * newline, B, newline.
     */
    private static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (TextView view : Screen.texts(dialog)) {
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void neverShowAgainKeepsTheHelpAway() {
        assertTrue(text(help).startsWith("帮助\n"));
        click(help, "再也不显示该弹窗");

        assertFalse(help.isShowing());
        assertTrue(activity.getSharedPreferences("dialog_prefs", 0).getBoolean("never_show_again", false));
        // The dialog count is taken before ShowHelp is called again, so an equal count afterwards
        // proves the stored preference suppressed the help.
        int shown = ShadowDialog.getShownDialogs().size();
        CustomVideoDialog.ShowHelp(activity);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void videoDemoCopiesTheVideoAndShowsItsDialog() throws Exception {
        click(help, "视频演示");

        Dialog video = ShadowDialog.getLatestDialog();
        assertEquals("安装谷歌服务的教程\n重播\n关闭\n", text(video));
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "SmaliHelper.mp4");
        try (InputStream asset = activity.getAssets().open("SmaliHelper.mp4")) {
            // The copy in the external movies folder must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        click(video, "关闭");
        assertFalse(video.isShowing());
    }

    @Test
    public void textNoticeShowsThePageAndDisagreeingEndsTheGame() {
        click(help, "文字说明");

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示\n我不同意\n我已知晓并同意使用\n", text(notice));
        // The notice's page is the first child of the dialog's custom view area, and the test
        // reads the HTML last passed to loadDataWithBaseURL.
        WebView page = (WebView) ((ViewGroup) notice.findViewById(android.R.id.custom)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("使用须知"));

        click(notice, "我不同意");
        assertEquals("不同意你玩个鸡毛！！！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showDialogSecondButtonOpensItsOwnLink() {
        CustomVideoDialog.showDialog(activity, "非法安装渠道!", "点击下载葫芦侠", "https://www.huluxia.com/",
                "点击下载正确渠道2", "https://www.quark.cn/");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text lists the second link's button ahead of the first. The click below
        // shows that this button opens its own link.
        assertEquals("提示\n非法安装渠道!\n点击下载正确渠道2\n点击下载葫芦侠\n", text(dialog));
        // Clears the intents started while the dialog opened, so the next started activity is the
        // one the click produces.
        shadowOf(activity).clearNextStartedActivities();

        click(dialog, "点击下载正确渠道2");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.quark.cn/", intent.getDataString());
    }

    @Test
    public void restoringTheSaveExtractsTheArchiveIntoTheDataDirectory() throws Exception {
        click(help, "解压楼主存档");
        // The save button opens a confirmation dialog, and that dialog's own button runs the
        // restore.
        click(ShadowDialog.getLatestDialog(), "解压楼主的存档");

        File restored = new File(activity.getApplicationInfo().dataDir, "files/save.txt");
        // The archive holds files/save.txt, and its relative path lands under the data directory.
        assertEquals("level=10\n", new String(Files.readAllBytes(restored.toPath()), "UTF-8"));
        assertEquals("存档已恢复，请重新打开游戏", ShadowToast.getTextOfLatestToast());
    }
}
