/*
 * Sits between AdMob rewarded loading and showing and the app's own callbacks, so the verification
 * engine handles each load and full-screen event first. On a verified load, the ad is stored on
 * the mediation instance. The first error-free adapter class name is then picked, and an executor
 * task decides whether to notify the listener. Afterwards, on the main thread, the app's load
 * callback is invoked and a paid-event handler is installed. The ad's own full-screen callback is
 * then saved and replaced by showCallback. showCallback relays each show event to the listener and
 * to the saved app callback, and waits for engine events before it drops the ad on dismissal.
 * destroy puts the app's callback back and releases every callback.
 */
package p.haeg.ads;

import kotlin.Unit;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.admob.rewarded.AHAdMobRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobRewardedLoader extends BaseAdapter<AHAdMobRewardedAd> {

    /**
     * The app's load callback, taken from the mediation params, receives each result after the
     * engine has handled it.
     */
    public RewardedAdLoadCallback externalLoadCallback;
    /**
     * The app's full-screen callback, read from the ad after load and before showCallback replaces
     * it, so show events can still reach the app.
     */
    public FullScreenContentCallback fullScreenCallback;
    public AdMobAdapterConfig adapterConfig;

    /**
     * Reset to false on each load and on destroy; the first dismissal sets it, so any later
     * dismissal of the same ad is ignored.
     */
    public final AtomicBoolean dismissed = new AtomicBoolean(false);

    /**
     * Built once per loaded ad around the ad's paid-event listener; releasePaidEventHandler
     * unregisters and clears it.
     */
    public MediationSession paidEventHandler = null;

    public RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {

        // Reports the loaded ad and forwards it to the listener unless it gets blocked
        private void forwardAdLoad(RewardedAd ad, String adapterName){
            // Runs on the executor thread. The listener is told of the load only when
            // shouldBlockAd returns false, and adapterState is refreshed from responseWrapper
            // before that.
            if (adRef != null && adRef.get() != null) {
                AdData adData = createAdData(adRef.get(), null, null);
                AdResponseLogger.logResponseInfo(ad.getResponseInfo(), adData);
                AdResponseLogger.logAd(ad, adData, adapterName);

                processLoadedAd(adRef.get().getAdMobRewardedAd(), adData, adapterName);
                if (!AdMobRewardedLoader.this.shouldBlockAd(responseWrapper, AdFormat.REWARDED)) {
                    adapterState = responseWrapper.getAdapterState();
                    if (listener != null) {
                        listener.onAdLoaded(responseWrapper.getAd());
                    }
                }
            }
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd ad) {
            super.onAdLoaded(ad);
            // Reset here so that the first dismissal of this newly loaded ad is handled.
            dismissed.set(false);
            markLoaded();
            // A non-null reason from the settings sends the ad straight to the app without the
            // verification path.
            DirectMediationAdNotVerifyReason directMediationAdNotVerifyReason = AdSettings.INSTANCE.getNotVerifyReason();

            if (adRef != null && adRef.get() != null && directMediationAdNotVerifyReason == null) {
                if (adSession != null) {
                    adSession.setVerified(true);
                }

                adRef.get().setRewardedAd(ad);

                var name = AdSdk.ADMOB.getName();
                var adapters = ad.getResponseInfo().getAdapterResponses();
                // Example: with responses from a failed adapter and then a successful one with
                // class name X, name becomes X; if none succeeded, the AdMob SDK name is kept.
                for (var adapterResponse : adapters) {
                    if (adapterResponse.getAdError() == null && !TextUtils.isEmpty(adapterResponse.getAdapterClassName())) {
                        name = adapterResponse.getAdapterClassName();
                        break;
                    }
                }

                // Copied into an effectively final local so the lambda can capture it.
                String finalName = name;
                // forwardAdLoad runs on the executor, and its result goes to postHandleAdLoaded,
                // which does not use it and only moves on to the main thread.
                ThreadExecutor.getInstance().execute(new AdRunnable(() -> forwardAdLoad(ad, finalName)), (val) -> postHandleAdLoaded(ad, val));
            } else {
                // The app still gets the ad at once; the session is told why only when a
                // not-verify reason exists, so a missing adRef alone reports nothing.
                AdMobRewardedLoader.this.handleAdLoaded(ad);
                if(directMediationAdNotVerifyReason != null){
                    if(adSession != null){
                        adSession.reportNotVerified(new AdErrorInfo(AdFormat.REWARDED, ad.getAdUnitId(), adRef != null ? adRef.get() : null, AdSdk.NONE, null, ahListener, directMediationAdNotVerifyReason));
                    }
                }

            }
        }

        public final void setupPaidEventHandler(RewardedAd ad){
            // The handler gets a getter and a setter for the ad's paid-event listener; the setter
            // casts whatever it receives to OnPaidEventListener. The previous ad's handler is
            // unregistered first.
            releasePaidEventHandler();
            paidEventHandler = new MediationSession(ad::getOnPaidEventListener, ((data) -> {
                ad.setOnPaidEventListener((OnPaidEventListener) data);
                return Unit.INSTANCE;
            }),logger, eventHandler, null);
        }

        private void  postHandleAdLoaded(RewardedAd ad, Object checkResult){
            MainThread.post(() -> onLoadedOnMain(ad));
        }

        private void onLoadedOnMain(RewardedAd ad){
            // Order matters here. The app's own full-screen callback must be read from the ad
            // before attachShowCallback overwrites it, or fullScreenCallback would end up holding
            // showCallback itself.
            AdMobRewardedLoader.this.handleAdLoaded(ad);
            setupPaidEventHandler(ad);
            AdMobRewardedLoader.this.fullScreenCallback = ad.getFullScreenContentCallback();
            AdMobRewardedLoader.this.attachShowCallback();
        }


        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);

            // Load failures go to the app's callback unchanged, with no verification step.
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    public FullScreenContentCallback showCallback = new FullScreenContentCallback() {

        private void onDismissedInternal(){
            // The loader's onDismissed hook runs whether or not an app callback exists.
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
            }
            AdMobRewardedLoader.this.onDismissed();
        }

        public final void updateAdapterState(){
            // Rebuilds adapterState for each display from the current ad, the listener's source
            // name and id, and adapterConfig; adRef and listener must be non-null.
            adapterState = AdBridge.INSTANCE.create(new AdParams<>(new WeakReference<>(adRef.get().getAdMobRewardedAd()),
                    listener.getAdInfo().getSourceName(), listener.getAdInfo().getSourceId(), adapterConfig, null));
        }

        private Unit cleanupOnDismiss() {
            // The app's dismissal callback is posted to the main thread. The ad's callback is then
            // cleared and the rewarded ad removed from the mediation instance.
            MainThread.post(() -> onDismissedInternal());
            if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) {
                adRef.get().setRewardedAd(null);
            }
            return Unit.INSTANCE;
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (listener != null) {
                listener.onAdClicked();
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Handles the dismissal only once per loaded ad
            if (!dismissed.get()) {
                dismissed.set(true);
                super.onAdDismissedFullScreenContent();
                if (listener != null) {
                    listener.onAdClosed();
                }

                AdEventListener handler = eventHandler;
                if (handler != null) {
                    // The handler receives these four event types together with cleanupOnDismiss;
                    // with no handler, no cleanup runs on dismissal.
                    handler.awaitEvents(new AdEventType[]{
                                    AdEventType.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                                    AdEventType.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                                    AdEventType.ON_AD_BLOCKED,
                                    AdEventType.ON_AD_CLOSED},
                            this::cleanupOnDismiss);
                }
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            // Same teardown as after a dismissal, but done at once and followed by onShowFailed.
            if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) {
                adRef.get().setRewardedAd(null);
            }
            onShowFailed();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            adSession.markDisplayed();

            if (listener != null) {
                // The listener's onAdDisplayed runs only after adapterState has been rebuilt for
                // this display.
                updateAdapterState();
                listener.onAdDisplayed(adRef.get().getAdMobRewardedAd());
            }

            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
            }
            // onShown runs whether or not an app callback exists, as onDismissed does.
            onShown();
        }
    };

    public AdMobRewardedLoader(@NonNull MediationParams mediationParams) {
        super(mediationParams);

        // The adapter config and external callback are both set before initialize runs.
        loadAdapterConfig();

        externalLoadCallback = (RewardedAdLoadCallback) mediationParams.getExternalCallback();

        initialize();
    }


    private void dispatchDismiss() {
        // Blocking during display takes the same path as a user close, including the once-per-load
        // check on dismissed.
        showCallback.onAdDismissedFullScreenContent();
    }

    @Override
    public void  onInitialized(){ }

    @Override
    public void attachShowCallback() {
        if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
            if (listener != null) {
                // showCallback is attached only while a listener exists; otherwise the ad keeps
                // whatever callback it had.
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(showCallback);
            }
        }
    }

    public final void releasePaidEventHandler(){
        MediationSession handler = paidEventHandler;
        if(handler != null){
            handler.unregister();
            // Cleared after unregistering, so a second call does nothing.
            paidEventHandler = null;
        }
    }

    public final void loadAdapterConfig() {
        adapterConfig = (AdMobAdapterConfig) AdapterRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.REWARDED);
    }

    @Override
    public void refreshConfig() {
        super.refreshConfig();
        loadAdapterConfig();
    }

    @Nullable
    @Override
    public Object getLoadCallback() {
        return loadCallback;
    }

    @Override
    public void registerEvents() {
        // The payload is cast to boolean; either value leads to a dismissal, since
        // handleBlockingChanged does not read it.
        eventRegistrations.add(new EventRegistration(AdEventType.ON_AD_BLOCKING_ON_DISPLAY, (isBlocking) -> handleBlockingChanged((boolean) isBlocking)));
    }

    public final Unit handleBlockingChanged(boolean isBlocking) {
        try {
            // Errors from the main-thread dispatch are logged and swallowed, and the same value is
            // returned either way.
            MainThread.run(this::dispatchDismiss);
        }catch(Exception e){
            ErrorLogger.log(e);
        }
        return Unit.INSTANCE;
    }

    @Nullable
    @Override
    public Object getLoadListener() {
        return getLoadCallback();
    }

    @NonNull
    public AdData createAdData(AHAdMobRewardedAd mediationInstance, String responseId2, Object adData) {
        var rewarded = mediationInstance.getAdMobRewardedAd();
        if(rewarded != null){
            // adUnitId is updated only when the instance holds an ad; otherwise the previous value
            // goes into the new AdData.
            adUnitId = rewarded.getAdUnitId();
        }
        return new AdData(AdSdk.ADMOB, rewarded, AdFormat.REWARDED, adUnitId);
    }

    @Override
    public void destroy() {
        if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
            if (listener != null) {
                // Puts the app's original full-screen callback back on the ad before the fields
                // below are cleared.
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenCallback);
            }
        }

        fullScreenCallback = null;
        loadCallback = null;
        showCallback = null;
        externalLoadCallback = null;
        dismissed.set(false);
        releasePaidEventHandler();
        super.destroy();
    }

    public final void handleAdLoaded(@NonNull RewardedAd ad) {
        try{
            // finishLoad runs even if the app callback throws, and onAdDelivered runs only when an
            // app callback exists.
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdLoaded(ad);
                onAdDelivered();
            }
        }finally {
            if(adSession != null) {
                adSession.finishLoad();
            }
        }

        if (adRef.get() != null) {
            // The ad is stored on the mediation instance only after the app and session have been
            // notified.
            adRef.get().setRewardedAd(ad);
        }
    }
}
