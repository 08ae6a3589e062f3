// The native library "kotlin" that KotlinMain loads. On a device the NDK builds this file for the
// device's ABIs; here the Maven build compiles it with gcc for the JVM that runs the tests.
#include <jni.h>

// Starts KotlinMain.KotlinStart when the app may draw over other apps; otherwise asks the user for
// that permission and opens its settings screen.
JNIEXPORT void JNICALL
Java_com_android_support_KotlinMain_CheckOverlayPermission(JNIEnv *env, jclass kotlinMain, jobject context) {
    jclass settings = (*env)->FindClass(env, "android/provider/Settings");
    jmethodID canDrawOverlays = (*env)->GetStaticMethodID(env, settings, "canDrawOverlays",
                                                          "(Landroid/content/Context;)Z");
    if ((*env)->CallStaticBooleanMethod(env, settings, canDrawOverlays, context)) {
        jmethodID kotlinStart = (*env)->GetStaticMethodID(env, kotlinMain, "KotlinStart",
                                                          "(Landroid/content/Context;)V");
        (*env)->CallStaticVoidMethod(env, kotlinMain, kotlinStart, context);
        return;
    }

    // Toast.makeText(context, "...", Toast.LENGTH_LONG).show()
    jclass toastClass = (*env)->FindClass(env, "android/widget/Toast");
    jmethodID makeText = (*env)->GetStaticMethodID(env, toastClass, "makeText",
            "(Landroid/content/Context;Ljava/lang/CharSequence;I)Landroid/widget/Toast;");
    jfieldID lengthLong = (*env)->GetStaticFieldID(env, toastClass, "LENGTH_LONG", "I");
    jobject toast = (*env)->CallStaticObjectMethod(env, toastClass, makeText, context,
            (*env)->NewStringUTF(env, "请授予悬浮窗权限后重新打开游戏"),
            (*env)->GetStaticIntField(env, toastClass, lengthLong));
    (*env)->CallVoidMethod(env, toast, (*env)->GetMethodID(env, toastClass, "show", "()V"));

    // Uri.parse("package:" + context.getPackageName())
    jclass contextClass = (*env)->FindClass(env, "android/content/Context");
    jstring packageName = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;"));
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jstring uriText = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, "package:"),
            (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;"),
            packageName);
    jclass uriClass = (*env)->FindClass(env, "android/net/Uri");
    jobject uri = (*env)->CallStaticObjectMethod(env, uriClass,
            (*env)->GetStaticMethodID(env, uriClass, "parse", "(Ljava/lang/String;)Landroid/net/Uri;"),
            uriText);

    // new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), FLAG_ACTIVITY_NEW_TASK, started
    jclass intentClass = (*env)->FindClass(env, "android/content/Intent");
    jstring action = (*env)->GetStaticObjectField(env, settings,
            (*env)->GetStaticFieldID(env, settings, "ACTION_MANAGE_OVERLAY_PERMISSION", "Ljava/lang/String;"));
    jobject intent = (*env)->NewObject(env, intentClass,
            (*env)->GetMethodID(env, intentClass, "<init>", "(Ljava/lang/String;Landroid/net/Uri;)V"),
            action, uri);
    jint newTask = (*env)->GetStaticIntField(env, intentClass,
            (*env)->GetStaticFieldID(env, intentClass, "FLAG_ACTIVITY_NEW_TASK", "I"));
    (*env)->CallObjectMethod(env, intent,
            (*env)->GetMethodID(env, intentClass, "addFlags", "(I)Landroid/content/Intent;"), newTask);
    (*env)->CallVoidMethod(env, context,
            (*env)->GetMethodID(env, contextClass, "startActivity", "(Landroid/content/Intent;)V"), intent);
}
