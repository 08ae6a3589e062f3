/*
 * Builds a GET request for SDK configuration, with its URL assembled from stored config values and
 * the v10 setting. The request's listener passes success or failure on to the result listener held
 * by the base class, and reports an event first on failure. The request is marked cacheable and
 * returns no response type or retry policy of its own.
 */
package p.haeg.w;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SdkConfigRequest extends BaseRequest<Object> {

    public SdkConfigRequest(@NonNull RequestConfig requestConfig, @Nullable Class<Object> responseFormat, @Nullable ResponseParser<Object> responseParser) {
        super(requestConfig, responseFormat, responseParser);
    }

    @NonNull
    @Override
    public Request<Object> createRequest() {
        // Only "https:" is prepended, so apiUrl must start with "//". With v10 enabled, "/v10"
        // goes between the endpoint and "/android".
        String sdkConfigUrl = "https:" + ConfigStore.instance.getConfigValues().getString("apiUrl", "//gw.adsdk.example/api/") + ConfigStore.instance.getConfigValues().getString("sdkConfigEndpoint", "sdk_config") + (SdkSettings.instance.isV10Enabled() ? "/v10" : "") + "/android";

        return new Request<>(
                HttpMethod.GET,
                sdkConfigUrl,
                new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(@NonNull String message, @NonNull String fullURL, @Nullable Object  model) {
                        // With no result listener set, the outcome is dropped.
                        if (getResultListener() != null) {
                            getResultListener().onResult(ResultStatus.SUCCESS, message, model);
                        }
                    }

                    @Override
                    public void onFailure(String fullURL, final int errorCode, @Nullable final String message) {
                        // The failure event is reported even when no listener is set.
                        reportEvent("SDK Config", "ge_sdk_c_exist", errorCode, message);
                        if (getResultListener() != null) {
                            getResultListener().onResult(ResultStatus.FAILURE, "\nError Code: " + errorCode + ", message: " + message, null);
                        }
                    }
                }
        );
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    /**
     * Reads the global setting at call time, so it can differ from the value used when the URL was
     * built.
     */
    public boolean isV10Enabled() {
        return SdkSettings.instance.isV10Enabled();
    }

    @Nullable
    @Override
    public Class<Object> getResponseType() {
        return null;
    }

    @Nullable
    @Override
    public RequestOptions.RetryPolicy getRetryPolicy() {
        return null;
    }

}
