package com.android.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KotlinMain {
    private static boolean isMenuStarted = false; // 用于跟踪菜单是否已启动

    static {
        System.loadLibrary("kotlin");
    }

    private static String getAppSignatureMD5(Context context) {
        try {
            // 获取应用签名信息
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            byte[] certificate = signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(certificate);
            byte[] digest = md.digest();
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest) {
                md5.append(String.format("%02X", b));
            }
            return md5.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 检查给定的应用是否全部已安装
    public static boolean isPackageInstalled(Context context, String[] packageNames) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return true;
    }

    public static void KotlinStart(Context context) {
        CrashHandler.init(context,true);
        // 获取当前应用的签名MD5值
        String currentSignature = getAppSignatureMD5(context);
        // 原始签名MD5值
        String ORIGINAL_SIGNATURE_MD5_1 = "2B87E47DDC6D8C940DD7525E96691423";
        String ORIGINAL_SIGNATURE_MD5_2 = "1B8EAFB7E9EDA3176EB7B614F2176C0B";
        String[] huatiOrQuarkPackages = {"com.huati", "com.quark.browser"};
        String[] gameToolsOrQuarkPackages = {"com.huluxia.gametools", "com.quark.browser"};
        String[] gameToolsPackage = {"com.huluxia.gametools"};
        String[] huatiPackage = {"com.huati"};

        // 动态检测原汁原味吗
        if (currentSignature != null && (currentSignature.equals(ORIGINAL_SIGNATURE_MD5_1) || currentSignature.equals(ORIGINAL_SIGNATURE_MD5_2))) {
            // 专员
            if (currentSignature != null && currentSignature.equals(ORIGINAL_SIGNATURE_MD5_2)) {
                if (isPackageInstalled(context, huatiPackage) || isPackageInstalled(context, gameToolsPackage)) {
                    if (!isMenuStarted) { // 检查菜单是否已启动
                        KotlinMenu menu = new KotlinMenu(context);
                        menu.SetWindowManagerActivity();
                        menu.ShowMenu();
                        isMenuStarted = true; // 标记菜单已启动
                    }
                } else {
                    // 既没有安装 com.huati 也没有安装 com.huluxia.gametools 时弹出提示
                    CustomVideoDialog.showDialog(
                        context,
                        "由于总有叼毛二改或者盗贴，所以加了检测，如果需要虚拟机玩下个葫芦侠和夸克就行了\n非法安装渠道!\n此弹窗仅在游戏被倒卖或者被二改后出现\n请认准作者：葫芦侠 示例作者",
                        "点击下载葫芦侠",
                        "https://www.huluxia.com/",
                        "点击下载正确渠道2",
                        "https://www.quark.cn/");
                }
            }
            // 普通
            else {
                // 检测同时是否安装了com.huati com.quark.browser 或者com.huluxia.gametools 以及 com.quark.browser 是否被安装
                if (isPackageInstalled(context, huatiOrQuarkPackages) || isPackageInstalled(context, gameToolsOrQuarkPackages)) {
                    if (!isMenuStarted) { // 检查菜单是否已启动
                        KotlinMenu menu = new KotlinMenu(context);
                        menu.SetWindowManagerActivity();
                        menu.ShowMenu();
                        isMenuStarted = true; // 标记菜单已启动
                    }
                } else {
                    // 两组应用都未完整安装时弹出提示
                    CustomVideoDialog.showDialog(
                        context,
                        "于总有叼毛二改或者盗贴，所以加了检测，如果需要虚拟机玩下个葫芦侠和夸克就行了\n非法安装渠道!\n此弹窗仅在游戏被倒卖或者被二改后出现\n请认准作者：葫芦侠 示例作者",
                        "点击下载夸克",
                        "https://www.huluxia.com/",
                        "点击下载正确渠道2",
                        "https://www.quark.cn/");
                }
            }
        } else {
            // 签名不匹配时弹出提示
            CustomVideoDialog.showDialog(
                        context,
                        "于总有叼毛二改或者盗贴，所以加了检测，如果需要虚拟机玩下个葫芦侠和夸克就行了\n非法签名，请勿二改!\n此弹窗仅在游戏被倒卖或者被二改后出现\n请认准作者：葫芦侠 示例作者",
                        "打开原游戏下载链接",
                        "https://download.example/game",
                        null,
                        null);
        }
    }


    public static void Start(Context activityContext) {
        // 使用Context进行需要上下文的操作，比如检查权限等
        CrashHandler.init(activityContext,false);
        CheckOverlayPermission(activityContext);
    }

    public interface callbackSwitch {
        void newMenu(Context context);
    }

    private static native void CheckOverlayPermission(Context context);
}
