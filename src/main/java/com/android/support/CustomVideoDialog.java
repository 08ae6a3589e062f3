package com.android.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

// 独立的视频对话框类
public class CustomVideoDialog {

    private static File copyVideoFromAssets(Context context, String videoFileName) throws Exception {
        InputStream in = context.getAssets().open(videoFileName);
        File outFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), videoFileName);
        try (in; OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        }
        return outFile;
    }

    public static void showVideoDialog(Context context) {
        final VideoView videoView = new VideoView(context);
        TextView textView = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // 设置圆角背景
        GradientDrawable drawableCorner = new GradientDrawable();
        drawableCorner.setShape(GradientDrawable.RECTANGLE);
        drawableCorner.setColor(Color.parseColor("#FF464646"));
        drawableCorner.setCornerRadius(30);
        layout.setBackground(drawableCorner);

        // 设置视频路径
        try {
            String videoFileName = "SmaliHelper.mp4";
            File videoFile = copyVideoFromAssets(context, videoFileName);
            videoView.setVideoURI(Uri.fromFile(videoFile));
        } catch (Exception e) {
            Log.e("VideoDialog", "Failed to load video resource", e);
            showAlertDialog(context, "资源加载失败", "无法找到视频资源，请检查资源文件是否正确放置在assets目录下。");
            return;
        }

        // 设置字体
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "SmaliHelperFont.ttf");
        } catch (Exception e) {
            Log.e("VideoDialog", "Failed to load font resource", e);
            showAlertDialog(context, "资源加载失败", "无法找到字体资源，请检查资源文件是否正确放置在assets目录下。");
            return;
        }

        // 设置标题文本和字体
        textView.setText("安装谷歌服务的教程");
        textView.setPadding(12, 12, 12, 12);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(28);
        textView.setTypeface(typeface); // 将字体应用到标题
        textView.setTextColor(Color.parseColor("#FF3DFF1E"));

        // 创建文本框
        TextView myTextView = new TextView(context);
        myTextView.setText("");
        myTextView.setPadding(12, 12, 12, 12);
        myTextView.setGravity(Gravity.CENTER);
        myTextView.setTypeface(typeface);
        myTextView.setTextSize(18);
        myTextView.setTextColor(Color.parseColor("#FF0AB0B6"));

        // 创建按钮布局
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 创建重播按钮
        Button replayButton = new Button(context);
        replayButton.setText("重播");
        replayButton.setPadding(12, 12, 12, 12);
        replayButton.setTypeface(typeface);
        replayButton.setTextColor(Color.parseColor("#FFFFFFFF"));
        replayButton.setBackground(createRoundButton("#8DFF94F7"));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonParams.setMargins(8, 8, 8, 8);
        replayButton.setLayoutParams(buttonParams);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.seekTo(0); // 重置视频到开始位置
                videoView.start();   // 开始播放视频
            }
        });

        // 创建关闭按钮
        Button closeButton = new Button(context);
        closeButton.setText("关闭");
        closeButton.setPadding(12, 12, 12, 12);
        closeButton.setTypeface(typeface);
        closeButton.setTextColor(Color.parseColor("#FFFFFFFF"));
        closeButton.setBackground(createRoundButton("#8DFF94F7"));
        closeButton.setLayoutParams(buttonParams);

        // 添加按钮到按钮布局
        buttonLayout.addView(replayButton);
        buttonLayout.addView(closeButton);

        // 添加视图到布局
        layout.addView(videoView);
        layout.addView(textView);
        layout.addView(myTextView);
        layout.addView(buttonLayout);

        // 创建AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 设置视频播放监听器
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });

        // 显示对话框
        dialog.show();
    }

    private static GradientDrawable createRoundButton(String color) {
        GradientDrawable drawableCorner = new GradientDrawable();
        drawableCorner.setShape(GradientDrawable.OVAL);
        drawableCorner.setColor(Color.parseColor(color));
        return drawableCorner;
    }

    // 显示错误对话框
    private static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("确定", null);
        builder.setCancelable(false);
        builder.show();
    }

    public static void showHtmlDialogFromAssets(final Context context) {
        try {
            // 读取assets目录下的HTML文件
            InputStream inputStream = context.getAssets().open("PopUp.html"); 
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();

            // 获取HTML文本内容
            String htmlContent = stringBuilder.toString();

            // 创建自定义布局
            WebView webView = new WebView(context);
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            webView.setWebViewClient(new WebViewClient());

            // 使用原生对话框显示HTML文本
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(webView);
            builder.setTitle("提示");
            builder.setPositiveButton("我已知晓并同意使用", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // 关闭对话框
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("我不同意", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Activity activity = context instanceof Activity ? (Activity) context : null;
                    if (activity != null) {
                    	Toast.makeText(context,"不同意你玩个鸡毛！！！", Toast.LENGTH_SHORT).show();
                        // 有Activity上下文，关闭它
                        activity.finishAffinity();
                    } 
                	else {
                        // 没有Activity上下文，启动主屏幕意图
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "没有找到需要显示的特殊说明文件", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showDialog(Context context, String message, String positiveButtonText, String positiveButtonUrl, String negativeButtonText, String negativeButtonUrl) {
        // 创建 AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");

        // 使用 ScrollView 来包装 TextView
        ScrollView scrollView = new ScrollView(context);

        // 将换行符转换为 HTML <br> 并添加红色和加粗样式
        String formattedMessage = message.replace("\n", "<br>");
        String htmlMessage = "<font color='#FF0000'><b>" + formattedMessage + "</b></font>";

        // 使用 Html.fromHtml 解析格式化后的消息
        Spanned formattedText = Html.fromHtml(htmlMessage);

        TextView textView = new TextView(context);
        textView.setText(formattedText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextIsSelectable(false);

        textView.setTypeface(null, Typeface.BOLD);  // 设置加粗样式
        scrollView.addView(textView);
        builder.setView(scrollView);

        // 设置确定按钮
        if (positiveButtonText != null && positiveButtonUrl != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(positiveButtonUrl));
                    context.startActivity(browserIntent);
                }
            });
        }

        // 设置取消按钮
        if (negativeButtonText != null && negativeButtonUrl != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(negativeButtonUrl));
                    context.startActivity(helpIntent);
                }
            });
        }

        // 设置点击外部不会消失
        builder.setCancelable(false);

        // 创建并显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }



    public static void ShowHelp(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dialog_prefs", Context.MODE_PRIVATE);
        boolean neverShowAgain = prefs.getBoolean("never_show_again", false);

        if (neverShowAgain) {
            return; // 如果用户选择不再显示，直接返回
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("帮助");

        String message = "请根据自己的需求是否查看帮助\n" +
                        "1.内购没反应【没内购功能请无视】\n" +
                        "2.不会装谷歌的\n" +
                        "3.没魔法【就是紫色的球，往期游戏里有上网工具】\n"+
                        "实在不会就解压楼主存档";

        // 使用 ScrollView 来包装 TextView
        ScrollView scrollView = new ScrollView(context);

        // 将换行符转换为 HTML <br> 并添加红色和加粗样式
        String formattedMessage = message.replace("\n", "<br>");
        String htmlMessage = "<font color='#FF0000'><b>" + formattedMessage + "</b></font>";

        // 使用 Html.fromHtml 解析格式化后的消息
        Spanned formattedText = Html.fromHtml(htmlMessage);

        TextView textView = new TextView(context);
        textView.setText(formattedText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextIsSelectable(false);

        textView.setTypeface(null, Typeface.BOLD);  // 设置加粗样式
        scrollView.addView(textView);

        // 创建一个 LinearLayout 来容纳 ScrollView 和其他按钮
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(scrollView);

        // 添加 "再也不显示该弹窗" 按钮
        Button neverShowAgainButton = new Button(context);
        neverShowAgainButton.setText("再也不显示该弹窗");
        layout.addView(neverShowAgainButton);
        
        // 添加自定义按钮
        Button otherFunctionButton = new Button(context);
        otherFunctionButton.setText("解压楼主存档");
        layout.addView(otherFunctionButton);

        // 将布局添加到对话框
        builder.setView(layout);

        builder.setPositiveButton("视频演示", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showVideoDialog(context);
            }
        });
        builder.setNegativeButton("文字说明", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showHtmlDialogFromAssets(context);
            }
        });

        // 设置按钮点击事件
        otherFunctionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSave(context);
            }
        });

        builder.setNeutralButton("我不需要", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // 关闭对话框
            }
        });

        // 设置对话框无法通过点击其他地方或按返回键关闭
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        // 设置 "再也不显示该弹窗" 按钮的点击事件
        neverShowAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存用户选择
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("never_show_again", true);
                editor.apply();
                dialog.dismiss(); // 关闭对话框
            }
        });

        dialog.show();
    }


    public static void ShowSave(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("最后的稻草：");
        builder.setMessage("如果无效，先卸载，重新安装游戏，进入时直接点击解压存档；或者长按应用清除数据也可以");

        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击关闭按钮关闭对话框
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("解压楼主的存档", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SavesRestoring.RestoreSave(context);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
