/*
 * Sits between a publisher's Ad Manager interstitial load callback and the loaded ad, so each ad
 * is checked before the publisher receives it. loadCallback takes the load result. onAdReady then
 * either hands the ad straight back through deliverUncheckedAd when verification is unavailable, or
 * runs notifyAdLoaded on the executor and then onAdLoadedInternal on the main thread. After
 * delivery, the ad's own full-screen callback is saved in fullScreenCallback and replaced by
 * fullScreenCallbackProxy, which records show, click, impression and dismiss events before
 * forwarding them. release puts the saved callback back and drops every held reference.
 */
package p.haeg.ads;

import kotlin.Unit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.gam.interstitial.AHGamInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.concurrent.atomic.AtomicBoolean;

public class GamInterstitialAdapter extends BaseAdapter<AHGamInterstitialAd> {

    /**
     * Guards the verified dismiss path so listener.onAdClosed and the deferred cleanup run once
     * per loaded ad; onAdReady clears it and release resets it.
     */
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    /**
     * Created per delivered ad by setupPaidEvent around that ad's paid-event listener accessors;
     * releasePaidEvent releases and nulls it.
     */
    public MediationSession paidEventHelper = null;

    /**
     * Only the two-argument constructor sets this, and onAdBlocked forwards block reasons to it
     * when present.
     */
    public BlockReasonCallback mediationListener;

    /**
     * The publisher's own load callback, taken from the params. Both the unchecked path
     * (deliverUncheckedAd) and the checked path (onAdLoadedInternal) deliver the ad to it.
     */
    public AdManagerInterstitialAdLoadCallback adLoadCallback;

    public GamInterstitialAdapter(@NonNull MediationParams params, BlockReasonCallback mediationListener) {
        super(params);
        this.mediationListener = mediationListener;
        bindAdapter(params);
    }

    public GamInterstitialAdapter(@NonNull MediationParams params) {
        super(params);
        bindAdapter(params);
    }

    public final void bindAdapter(@NonNull MediationParams params) {
        // The cast requires the publisher callback in params to be an Ad Manager interstitial load
        // callback; any other type throws ClassCastException during construction.
        adLoadCallback = (AdManagerInterstitialAdLoadCallback) params.getPublisherCallback();
        initialize();
    }

    /**
     * Returned by getLoadCallback, so the ad load reports here instead of to the publisher. A
     * success goes to onAdReady for checking, while a failure is passed through unchanged.
     */
    public AdManagerInterstitialAdLoadCallback loadCallback = new AdManagerInterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull AdManagerInterstitialAd adManagerInterstitialAd) {
            super.onAdLoaded(adManagerInterstitialAd);
            onLoadSuccess();
            // The publisher's onAdLoaded is not called here; it runs later from deliverUncheckedAd
            // or onAdLoadedInternal.
            onAdReady(adManagerInterstitialAd);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (adLoadCallback != null) {
                adLoadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    @NonNull
    public AdData createAdInfo(AHGamInterstitialAd instance, String placementId, Object viewImpl) {
        // If no ad is stored yet, this returns null, the ad unit id stays empty, and AdData gets a
        // null ad.
        InterstitialAd interstitialAd = instance.getGamInterstitialAd();
        String adUnitId = "";
        if (interstitialAd != null) {
            adUnitId = interstitialAd.getAdUnitId();
        }
        return new AdData(AdSdk.GAM, interstitialAd, AdFormat.INTERSTITIAL, adUnitId);
    }

    public FullScreenContentCallback fullScreenCallback;
    public FullScreenContentCallback fullScreenCallbackProxy = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // When verification is not applicable, the dismiss is forwarded at once, bypassing the
            // dismissed guard, the listener and the event wait.
            if (AdSettings.INSTANCE.getDirectMediationNotVerifyReason() != null) {
                if (fullScreenCallback != null) {
                    fullScreenCallback.onAdDismissedFullScreenContent();
                }
                GamInterstitialAdapter.this.onDismissed();
            } else {
                // The first dismiss after a load sets the flag. Later calls, including one
                // triggered through showBlockingOnDisplay, do nothing until onAdReady clears it.
                if (!dismissed.get()) {
                    dismissed.set(true);
                    super.onAdDismissedFullScreenContent();
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                    EventListener eventListener = GamInterstitialAdapter.this.eventListener;
                    if (eventListener != null) {
                        // Cleanup waits until these four event types have run through
                        // eventListener, and the publisher's dismiss callback then fires from
                        // cleanupCallbacks. With no eventListener, neither cleanup nor the
                        // publisher's dismiss runs on this path.
                        eventListener.runAfterEvents(new AdEventType[]{AdEventType.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, AdEventType.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, AdEventType.ON_AD_BLOCKED, AdEventType.ON_AD_CLOSED}, () -> cleanupCallbacks());
                    }
                }
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            // The failure reaches the publisher first. The proxy is then detached from the ad and
            // the stored ad is cleared before finishDismiss.
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            if (adapterRef.get() != null) {
                if (adapterRef.get().getGamInterstitialAd() != null) {
                    adapterRef.get().getGamInterstitialAd().setFullScreenContentCallback(null);
                }
                adapterRef.get().setInterstitialAd(null);
            }

            GamInterstitialAdapter.this.finishDismiss();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            // session records the show before the listener and the publisher callback hear about
            // it.
            session.onAdShown();
            if (listener != null) {
                listener.onAdDisplayed(checkResult.getAd());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
            }
            GamInterstitialAdapter.this.onShowed();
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
        public void onAdImpression() {
            super.onAdImpression();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdImpression();
            }
        }

        // Runs once the awaited events finish. It posts the publisher's dismiss to the main
        // thread, then removes the proxy from the ad and clears the adapter's stored ad.
        private Unit cleanupCallbacks() {
            MainThread.runOnMain(this::notifyDismissed);
            if (adapterRef.get() != null) {
                if (adapterRef.get().getGamInterstitialAd() != null) {
                    adapterRef.get().getGamInterstitialAd().setFullScreenContentCallback(null);
                }
                if (adapterRef.get() != null) {
                    adapterRef.get().setInterstitialAd(null);
                }
            }
            return Unit.INSTANCE;
        }

        private void notifyDismissed() {
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
            }
            GamInterstitialAdapter.this.onDismissed();
        }
    };


    @Override
    public void onPrepare() {
        // The event value is cast to Boolean, but showBlockingOnDisplay dismisses the showing ad
        // whatever that value is.
        registrations.add(new EventRegistration(AdEventType.ON_AD_BLOCKING_ON_DISPLAY, value -> showBlockingOnDisplay((Boolean) value)));
    }

    @Nullable
    @Override
    public Object getLoadCallback() {
        // The ad load receives this wrapping callback rather than the publisher's, which routes
        // successes through onAdReady.
        return loadCallback;
    }

    @Override
    public void onPrepareInternal() {

    }

    @Override
    public void attachListener() {
        // Swaps the ad's full-screen callback for the proxy. attachFullScreenCallback saves the
        // original in fullScreenCallback just before calling this, and the proxy forwards to that
        // saved callback.
        if (adapterRef.get() != null) {
            if (adapterRef.get().getGamInterstitialAd() != null) {
                adapterRef.get().getGamInterstitialAd().setFullScreenContentCallback(fullScreenCallbackProxy);
            }
        }
    }

    public final void setupPaidEvent(AdManagerInterstitialAd interstitialAd) {
        // Wraps the ad's paid-event listener getter and setter so MediationSession can read and
        // replace the listener; the setter lambda casts whatever it is given to
        // OnPaidEventListener. The previous ad's helper is released first.
        releasePaidEvent();
        paidEventHelper = new MediationSession(
                interstitialAd::getOnPaidEventListener,
                listener -> {
                    interstitialAd.setOnPaidEventListener((OnPaidEventListener) listener);
                    return Unit.INSTANCE;
                },
                mainHandler,
                eventListener,
                null);
    }

    @Override
    public void onAdReady(@Nullable Object instance) {
        // Reset per load so the dismiss guard applies afresh to the new ad.
        dismissed.set(false);
        session.onLoadStarted();
        AdManagerInterstitialAd interstitialAd = (AdManagerInterstitialAd) instance;
        DirectMediationAdNotVerifyReason directMediationNotApplicableReason = AdSettings.INSTANCE.getDirectMediationNotVerifyReason();
        // With no adapter object, or when verification is not applicable, the ad goes to the
        // publisher unchecked on the main thread. Only in the not-applicable case is it also
        // reported as not verified.
        if (adapterRef == null || adapterRef.get() == null || directMediationNotApplicableReason != null) {
            MainThread.runOnMain(() -> deliverUncheckedAd(interstitialAd, directMediationNotApplicableReason));
            return;
        }
        if (session != null) {
            session.setVerifying(true);
        }
        // notifyAdLoaded runs on the executor. The second lambda receives the ad plus a value e
        // that is ignored, and leads to postLoaded, the route by which a checked ad reaches
        // adLoadCallback.
        ThreadExecutor.getInstance().execute(new AdRunnable(() -> notifyAdLoaded(interstitialAd)), (e) -> postLoaded(interstitialAd, e));
    }

    private void notifyAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {
        if (adapterRef != null && adapterRef.get() != null) {
            // The ad is stored before createAdInfo reads it back, so AdData carries this ad and
            // its ad unit id.
            adapterRef.get().setInterstitialAd(adManagerInterstitialAd);
            String adapterClass;
            // Uses the mediation adapter class name from the response info, falling back to the
            // SDK name when there is no response info.
            if (adManagerInterstitialAd.getResponseInfo() != null) {
                adapterClass = adManagerInterstitialAd.getResponseInfo().getMediationAdapterClassName();
            } else {
                adapterClass = AdSdk.GAM.getName();
            }
            AdData adData = createAdInfo(adapterRef.get(), null, null);
            AdResponseLogger.logResponseInfo(adManagerInterstitialAd.getResponseInfo(), adData);
            AdResponseLogger.logAdInfo(adManagerInterstitialAd, adData, adapterClass);
            registerLoadedAd(adapterRef.get().getGamInterstitialAd(), adData, adapterClass);
            // Only an ad that isBlocked does not flag takes the listener from checkResult and gets
            // onAdLoaded; for a blocked ad, listener keeps its earlier value.
            if (!isBlocked(checkResult, AdFormat.INTERSTITIAL)) {
                listener = checkResult.getListener();
                if (listener != null) {
                    listener.onAdLoaded(checkResult.getAd());
                }
            }

        }
    }

    private void deliverUncheckedAd(AdManagerInterstitialAd adManagerInterstitialAd, DirectMediationAdNotVerifyReason directMediationNotApplicableReason) {
        if (adLoadCallback != null) {
            // The publisher receives the ad even on this path, before any not-verified report.
            adLoadCallback.onAdLoaded(adManagerInterstitialAd);
            if (directMediationNotApplicableReason != null) {
                if (session != null) {
                    // The ad unit id falls back to an empty string, and the adapter to null, when
                    // either is missing.
                    session.onAdNotVerified(new AdErrorInfo(AdFormat.INTERSTITIAL, adManagerInterstitialAd != null ? adManagerInterstitialAd.getAdUnitId() : "", adapterRef != null ? adapterRef.get() : null, AdSdk.NONE, null, ahListener, directMediationNotApplicableReason));
                }
            }
        }
    }

    public final Unit showBlockingOnDisplay(boolean show) {
        try {
            // Runs dismissAd on the main thread. The show argument is not read, and a thrown
            // exception is logged instead of reaching the event dispatcher.
            MainThread.runOnMainImmediate(this::dismissAd);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return Unit.INSTANCE;
    }

    private void dismissAd() {
        // Calls the proxy's dismiss handler directly, so the same once-only guard and deferred
        // cleanup apply as for a user dismiss.
        fullScreenCallbackProxy.onAdDismissedFullScreenContent();
    }

    private void postLoaded(AdManagerInterstitialAd interstitialAd, Object e) {
        MainThread.runOnMain(() -> onAdLoadedInternal(interstitialAd));
    }

    private void onAdLoadedInternal(AdManagerInterstitialAd ad) {
        try {
            // If adLoadCallback is already null, nothing is delivered and onLoadDelivered is
            // skipped, but the finally block still ends the session load.
            if (adLoadCallback != null) {
                adLoadCallback.onAdLoaded(ad);
                onLoadDelivered();
            }
        } finally {
            if (session != null) {
                session.onLoadFinished();
            }
        }

        // Paid-event wrapping and the callback swap happen after the publisher's onAdLoaded
        // returns. Any full-screen or paid-event listener the publisher set inside that callback
        // is therefore the one captured.
        setupPaidEvent(ad);
        attachFullScreenCallback(ad);
    }

    public final void attachFullScreenCallback(AdManagerInterstitialAd interstitialAd) {
        // When listener is null, for example when notifyAdLoaded found the ad blocked, the
        // callback is not swapped and the proxy never sees this ad's events.
        if (interstitialAd != null && listener != null) {
            fullScreenCallback = interstitialAd.getFullScreenContentCallback();
            attachListener();
        }
    }

    @Override
    public Unit onAdBlocked(AdBlockReason[] adBlockReasons) {
        // Block reasons go to the base class first, then to mediationListener if one was supplied.
        super.onAdBlocked(adBlockReasons);
        if (mediationListener != null) {
            mediationListener.onAdBlocked(adBlockReasons);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void release() {
        // Restores the publisher's saved callback only when listener is set, matching the
        // condition under which attachFullScreenCallback swapped it.
        if (adapterRef.get() != null) {
            if (adapterRef.get().getGamInterstitialAd() != null && listener != null) {
                adapterRef.get().getGamInterstitialAd().setFullScreenContentCallback(fullScreenCallback);
            }
        }
        fullScreenCallback = null;
        loadCallback = null;
        fullScreenCallbackProxy = null;
        dismissed.set(false);
        // super.release runs after the proxy and saved callbacks are nulled and before
        // adLoadCallback and mediationListener are.
        super.release();
        adLoadCallback = null;
        mediationListener = null;
        releasePaidEvent();

    }

    public final void releasePaidEvent() {
        // A second call finds the field null and does nothing.
        if (paidEventHelper != null) {
            paidEventHelper.release();
            paidEventHelper = null;
        }
    }
}
