/*
 * Posts tasks to a Handler on the given Looper, wrapping each in SafeRunnable, and turns any
 * failure to post into a logged false return instead of a thrown exception.
 */
package p.haeg.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class MainHandlerPoster {
    public final Handler handler;

    public MainHandlerPoster(@NonNull Looper looper) {
        handler = new Handler(looper);
    }

    public boolean post(@NonNull Runnable task) {
        try {
            return handler.post(new SafeRunnable(task));
        } catch (Exception e) {
            ErrorLogger.log(e);
            ExceptionReporter.INSTANCE.report(e, "saved_exception", ExceptionTag.SDK_EXCEPTION, "exception", null);
        } catch (NoClassDefFoundError | OutOfMemoryError e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    public boolean postDelayed(@NonNull Runnable task, long delay) {
        try {
            // delay is passed straight to Handler.postDelayed, in milliseconds.
            return handler.postDelayed(new SafeRunnable(task), delay);
        } catch (Exception e) {
            ErrorLogger.log(e);
            ExceptionReporter.INSTANCE.report(e, "saved_exception", ExceptionTag.SDK_EXCEPTION, "exception", null);
            return false;
        } catch (NoClassDefFoundError | OutOfMemoryError e) {
            ErrorLogger.log(e);
        }
        return false;
    }

}
