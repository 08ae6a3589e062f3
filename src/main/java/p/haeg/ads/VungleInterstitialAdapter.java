/*
 * Adapts Vungle interstitials: the constructor builds the ad request, loads the remote poller
 * configuration and registers callbacks, and loadAd later creates the loader for the loaded
 * object. When an activity attaches, polling starts with delays taken from that configuration.
 * Polling launches the activity and binds any WebView handed back. Verification is deferred: the
 * status always reads as waiting, and a successful load reports the ad as validated on display.
 */
package p.haeg.ads;

import kotlin.Unit;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.adapter.VerificationStatus;
import com.appharbr.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

public class VungleInterstitialAdapter extends VungleBaseAdapter {

    /**
     * Set by loadConfig from the registry; startPolling reads its details, so it must be loaded
     * before an activity attaches.
     */
    public VungleInterstitialPollerConfig config;

    @Override
    public void loadAd(Object adObject, AdDataHolder adData) {
        // Each load replaces the loader; onAdLoaded reads ad data from whichever loader is
        // current, and passes null when none has been created yet.
        loader = new VungleInterstitialLoader(adObject, hasRetried(), adData, AdFormat.INTERSTITIAL, (AdHolder) getParams().getHolder(), getListener());
    }

    @Override
    public void prepare() {
        loadConfig();
    }

    public VungleInterstitialAdapter(@NonNull AdapterParams adapterParams) {
        super(adapterParams, new AppLovinAdRequest(new AppLovinAdParams(adapterParams.getContext(), adapterParams.getAdId(), AdSdk.VUNGLE,
                ClassResolver.resolve("com.vungle.ads.internal.ui.VungleActivity"), AdFormat.INTERSTITIAL, adapterParams.getAdInfo().getNetworkVersion(), adapterParams.getAdInfo().getAdUnitId(), new AdRequestOptions(), null)), false);
        // Loaded here as well as in prepare, so config is set from construction onward.
        loadConfig();
        setup(adapterParams.getCallback(), adapterParams.getAdInfo(), null, new LandingPageParam("landingPage", ad.g0_2.a()));
    }

    @Override
    public void onAttach(@Nullable Activity activity) {
        super.onAttach(activity);
        try {
            if (activity != null) {
                // A null activity skips polling; any exception, including one from a missing
                // config, is only logged, so it does not propagate out of onAttach.
                startPolling(activity);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public final void startPolling(Activity activity) {
        RefDynamicPollerConfigAdNetworksDetails details = config.getDetails();
        // Initial delay, timeout and multiplier come from the remote details; the second callback
        // casts its argument to WebView, so the runner must hand it a WebView.
        PollingRunner.INSTANCE.start(
                new PollingConfig(
                        details.getInitialDelayMS(),
                        details.getTimeoutMS(),
                        details.getDelayMultiplier(),
                        getParams().getAdId(),
                        "VungleInterstitialMraidAdNetwork_dmp_pref_key",
                        "VungleInterstitialMraidAdNetwork"
                ),
                () -> ActivityLauncher.launch(activity),
                arg -> bindWebView((WebView) arg)
        );
    }

    private Unit bindWebView(WebView webView) {
        webViewBinder.bind(webView);
        return Unit.INSTANCE;
    }


    @Override
    public VerificationStatus getVerificationStatus() {
        return VerificationStatus.WAIT_FOR_DIAGNOSING;
    }

    @Override
    public void onAdLoaded(@Nullable Object object) {
        super.onAdLoaded(object);
        if (getParams().getListener() != null) {
            getParams().getListener().onVerificationResult(new AdErrorInfo(
                    AdFormat.INTERSTITIAL,
                    getParams().getAdInfo().getAdUnitId(),
                    getParams().getAdInfo().getPlacement(),
                    AdSdk.VUNGLE, loader != null ? loader.getAdData(null) : null,
                    getParams().getNetworkInfo(),
                    DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY));
        }
    }

    public final void loadConfig() {
        config = (VungleInterstitialPollerConfig) AdapterRegistry.getInstance().get(AdSdk.VUNGLE, AdFormat.INTERSTITIAL);
    }

}
