/*
 * Holds what a request subclass needs: the identifier, the expected type, the result listener, the
 * current HTTP loader, a per-instance id and a retry counter whose checks decide whether another
 * attempt is allowed.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * Base class for requests, holding the configuration, the listener and the retry count.
 */
public abstract class BaseAdapter<T> {

    /**
     * Retry state for request attempts.
     */

    public int retryCount = 0;

    /**
     * Active HTTP loader if any.
     */

    public HttpRequest<T> loader;

    /**
     * Configuration the request was created with.
     */

    public final @NonNull AdIdentifier config;

    /**
     * Expected response class.
     */

    public @Nullable Class<T> type;

    /**
     * Callback listener for result delivery.
     */

    public @Nullable ResponseCallback<T> listener;

    /**
     * A fresh random id for each instance; volatile, so other threads see the latest assignment.
     */
    public volatile UUID requestId = UUID.randomUUID();


    /**
     * Creates base request tied to config and listener.
     */
    public BaseAdapter(@NonNull AdIdentifier config, @Nullable Class<T> type, @Nullable ResponseCallback<T> listener) {
        this.config = config;
        this.listener = listener;
        this.type = type;
    }

    /**
     * Creates concrete HTTP request instance.
     */

    public abstract @NonNull HttpRequest<T> createRequest();

    public abstract @Nullable Class<T> getType();

    @Nullable
    public abstract Qc.l_2 getController();

    public @NonNull UUID getRequestId() {
        return requestId;
    }

    public void incrementRetry() {
        retryCount++;
    }

    public boolean canRetry() {
        // Allows attempts while the count is 0, 1 or 2; after three incrementRetry calls it
        // returns false.
        return retryCount < 3;
    }

    public boolean hasRetried() {
        return retryCount > 0;
    }

    public boolean isFirstAttempt() {
        // True only before any incrementRetry, the opposite of hasRetried.
        return retryCount == 0;
    }

    public void releaseConfig() {
        if (config != null) {
            config.release();
        }
    }

    public void cancelRequest() {
        if (loader != null) {
            loader.cancel();
        }
        // The listener is cleared even when no loader exists.
        this.listener = null;
    }

    public abstract boolean isReady();

}
