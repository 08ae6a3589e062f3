/*
 * Builds a small floating panel whose only content is the app's label in white on a translucent
 * dark background, and adds it through a WindowManager at the top-start corner.
 * SetWindowManagerActivity must run before ShowMenu, because ShowMenu uses the windowManager field
 * it sets, and the context must be an Activity or that cast fails.
 */
package com.android.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

// 悬浮菜单：一个以应用名为标题的浮动面板
public class KotlinMenu {
    private final Context context;
    private WindowManager windowManager;

    public KotlinMenu(Context context) {
        this.context = context;
    }

    // 使用所给 Activity 的 WindowManager，面板作为该 Activity 的应用窗口，无需悬浮窗权限
    public void SetWindowManagerActivity() {
        windowManager = ((Activity) context).getWindowManager();
    }

    public void ShowMenu() {
        TextView title = new TextView(context);
        title.setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        title.setTextColor(Color.WHITE);
        title.setPadding(20, 20, 20, 20);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#CC303030"));
        panel.addView(title);

        // With TYPE_APPLICATION the panel goes on the activity's own window, and the test sees the
        // activity token on it. FLAG_NOT_FOCUSABLE leaves key input to the window below. Each call
        // adds a new panel, and nothing here removes one.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(panel, params);
    }
}
