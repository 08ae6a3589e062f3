/*
 * Builds a GET request for a site's configuration file and turns its outcome into a ResultCode for
 * the callback. A success forwards the URL and parsed data. A 403 stops with a warning, and any
 * other failure is logged and reported as a plain failure.
 */
package p.haeg.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Request used to fetch blocklist configuration for a given site ID.
 */
public class BlocklistConfigRequest extends BaseRequest<Object> {
    /**
     * Site identifier placed in the request URL.
     */
    public @NonNull String siteId;

    /**
     * Sets the site identifier used to build request URL.
     *
     * @param siteId site id string
     */
    public void setSiteId(@NonNull String siteId) {
        // Null or empty input leaves the current value unchanged, so in that case the constructor
        // leaves siteId null.
        if (siteId != null && !TextUtils.isEmpty(siteId)) {
            this.siteId = siteId;
        }
    }

    /**
     * Creates the HTTP request for fetching blocklist configuration.
     *
     * @return {@link HttpRequest} describing the GET call
     */
    @Override
    public @NonNull HttpRequest<Object> createRequest() {
        return new HttpRequest<>(
                HttpMethod.GET,
                "https://cdn.example/" + siteId + "/config.json",
                new HttpResponseListener<Object>() {


                    @Override
                    public void onSuccess(@NonNull String url, @NonNull String message, @Nullable Object data) {
                        if (getListener() != null) {
                            getListener().onResult(ResultCode.SUCCESS, url, data);
                        }
                    }

                    @Override
                    public void onFailure(String url, int code, @Nullable String message) {
                        ResultCode resultCode = ResultCode.FAILURE;
                        // Only 403 gets FAILURE_AND_STOP, with a warning instead of an error log.
                        // A 500, for example, yields FAILURE and is logged, and the callback gets
                        // no data and a leading newline followed by "Error Code: 500, message: "
                        // and the server message.
                        if (code == 403) {
                            resultCode = ResultCode.FAILURE_AND_STOP;
                            Logger.warn("Warning: Example SDK is Inactive OR Arrived at Impressions Quota");
                        } else {
                            logError("Blocklist", "ge_bl_exist", code, message);
                        }
                        if (getListener() != null) {
                            getListener().onResult(resultCode, "\nError Code: " + code + ", message: " + message, null);
                        }
                    }
                }
        );
    }

    /**
     * @param siteId   site identifier used for building request
     * @param config   request configuration
     * @param type     expected response class
     * @param callback listener notified about result
     */
    public BlocklistConfigRequest(@NonNull String siteId, @NonNull AdIdentifier config, @Nullable Class<Object> type, @Nullable ResponseCallback<Object> callback) {
        super(config, type, callback);
        setSiteId(siteId);
    }

    @Override
    public @Nullable Class<Object> getType() {
        // Always null, whatever type was passed to the constructor.
        return null;
    }

    @Override
    @Nullable
    public Qc.l_2 getController() {
        return null;
    }

    @Override
    public boolean isReady() {
        // Always ready; there is no precondition to wait for.
        return true;
    }
}
