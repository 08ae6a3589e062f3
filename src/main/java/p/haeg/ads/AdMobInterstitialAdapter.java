/*
 * Wraps an AdMob interstitial so load and show events pass through this layer before they reach
 * the publisher. The publisher's load callback comes from the mediation params, while
 * getLoadCallback exposes adMobLoadCallback. On load, adMobLoadCallback stores the ad and
 * processes it off the main thread. Back on the main thread it notifies the publisher, wraps paid
 * events, saves the ad's existing full-screen callback and installs showCallback in its place.
 * showCallback forwards each event to the listener and to that saved callback, destroy puts the
 * saved callback back, and dismissed makes dismissal run once per load.
 */
package p.haeg.ads;

import kotlin.Unit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ad adapter for managing AdMob Interstitial ads and their callbacks.
 */
public class AdMobInterstitialAdapter extends AdLoaderBase<AHAdMobInterstitialAd> {

    /**
     * The full-screen callback the ad carried before showCallback replaced it; showCallback echoes
     * its events to it, and destroy restores it on the ad.
     */
    public FullScreenContentCallback fullScreenCallback;
    /**
     * The publisher's load callback, taken from the mediation params; notifyLoaded and
     * onAdFailedToLoad forward to it.
     */
    public InterstitialAdLoadCallback loadCallback;
    /**
     * False after each successful load; the first dismissal sets it true, so a second dismissal of
     * the same ad, whether from the SDK or from onBlockingChanged, does nothing.
     */
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    public MediationSession paidEventHolder = null;

    @Override
    public void onReset() {
    }

    private void dismissCallback() {
        // Routes through showCallback so a forced dismissal takes the same guarded path as one
        // reported by the SDK.
        showCallback.onAdDismissedFullScreenContent();
    }

    @Override
    public void attachFullScreenCallback() {
        // Installs showCallback only when a listener exists; otherwise the ad keeps its own
        // callback.
        if (adHolder.get() != null && adHolder.get().getAdMobInterstitialAd() != null && listener != null) {
            adHolder.get().getAdMobInterstitialAd().setFullScreenContentCallback(showCallback);
        }
    }


    /**
     * Unregisters the paid event listener wrapper that was set when the ad was loaded.
     */
    public final void releasePaidEvent() {
        if (paidEventHolder != null) {
            paidEventHolder.release();
            paidEventHolder = null;
        }
    }

    @Override
    public void registerListeners() {
        // When blocking on display changes, onBlockingChanged forces a dismissal; the boolean
        // value itself is not used.
        registrations.add(new EventRegistration(AdEventType.ON_AD_BLOCKING_ON_DISPLAY, arg -> onBlockingChanged((boolean) arg)));
    }

    @Override
    @Nullable
    public Object getLoadCallback() {
        return adMobLoadCallback;
    }

    public @NonNull AdDataHolder createAdData(AHAdMobInterstitialAd object, String adUnitId, Object listener) {
        InterstitialAd adMobObject = object.getAdMobInterstitialAd();
        if (adMobObject != null) {
            // The ad's own unit id overwrites the stored one; with no ad the previous value is
            // kept, and the adUnitId and listener arguments are ignored.
            this.adUnitId = adMobObject.getAdUnitId();
        }
        return new AdDataHolder(AdSdk.ADMOB, adMobObject, AdFormat.INTERSTITIAL, this.adUnitId);
    }


    @Override
    public void destroy() {
        if (adHolder.get() != null) {
            InterstitialAd adMobObject = adHolder.get().getAdMobInterstitialAd();
            if (adMobObject != null) {
                if (listener != null) {
                    // Hands the saved publisher callback back to the ad before resources are
                    // released, and only when a listener exists, the same condition under which
                    // attachFullScreenCallback replaced it.
                    adMobObject.setFullScreenContentCallback(fullScreenCallback);
                }
            }
            adHolder.get().releaseResources();
        }
        // Nulling the callbacks and clearing the flag leaves no reference into this adapter;
        // paid-event wrapping is released before the superclass cleanup.
        fullScreenCallback = null;
        adMobLoadCallback = null;
        showCallback = null;
        loadCallback = null;
        dismissed.set(false);
        releasePaidEvent();
        super.destroy();
    }

    public FullScreenContentCallback showCallback = new FullScreenContentCallback() {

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

        private Unit cleanupAfterDismiss() {
            // The publisher is notified later on the main thread, after the ad's callback has been
            // detached and the ad removed from the holder below.
            MainThread.post(this::notifyDismissed);
            if (adHolder.get() != null) {
                InterstitialAd adMobObject = adHolder.get().getAdMobInterstitialAd();
                if (adMobObject != null) {
                    adMobObject.setFullScreenContentCallback(null);
                }
            }
            if (adHolder.get() != null) {
                adHolder.get().setInterstitialAd(null);
            }
            return Unit.INSTANCE;
        }

        private void notifyDismissed() {
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
            }
            // onDismissed runs whether or not a publisher callback was saved.
            onDismissed();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Only the first dismissal per load gets through; this method never clears the flag,
            // only the next successful load does.
            if (!dismissed.get()) {
                dismissed.set(true);
                super.onAdDismissedFullScreenContent();
                if (listener != null) {
                    listener.onAdClosed();
                }
                if (eventListener != null) {
                    // cleanupAfterDismiss is handed to the event listener together with the
                    // duration, click, blocked and closed event types; without an event listener
                    // no cleanup runs and the ad stays in the holder.
                    eventListener.runOnEvents(
                            new AdEventType[]{
                                    AdEventType.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                                    AdEventType.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                                    AdEventType.ON_AD_BLOCKED,
                                    AdEventType.ON_AD_CLOSED
                            },
                            this::cleanupAfterDismiss
                    );
                }
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            // Detaching the callback and dropping the ad leaves nothing to reuse after a failed
            // show; reportFailure then reports it.
            if (adHolder.get() != null) {
                InterstitialAd adMobObject = adHolder.get().getAdMobInterstitialAd();
                if (adMobObject != null) {
                    adMobObject.setFullScreenContentCallback(null);
                }
            }
            if (adHolder.get() != null) {
                adHolder.get().setInterstitialAd(null);
            }
            reportFailure();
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
            session.onAdShown();
            if (listener != null) {
                // The display report needs a check result; without one the listener hears nothing.
                if (checkResult != null) {
                    listener.onAdDisplayed(checkResult.getData());
                }
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
            }
            onShown();
        }
    };

    /**
     * Forwards the loaded {@link InterstitialAd} to the publisher's load callback and finishes the load.
     *
     * @param adMobObject The AdMob {@link InterstitialAd} instance that finished loading.
     */
    public final void notifyLoaded(@NonNull InterstitialAd adMobObject) {
        try {
            AdLoadCallback loadCallback = this.loadCallback;
            if (loadCallback != null) {
                loadCallback.onAdLoaded(adMobObject);
                // finishLoad runs only when the publisher supplied a callback, while the session
                // is told the load finished in every case, even if the callback throws.
                finishLoad();
            }
        } finally {
            if (session != null) {
                session.onLoadFinished();
            }
        }
    }

    public final Unit onBlockingChanged(boolean value) {
        try {
            MainThread.run(this::dismissCallback);
        } catch (Exception e) {
            Logger.log(e);
        }

        return Unit.INSTANCE;
    }

    public InterstitialAdLoadCallback adMobLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            // Clearing dismissed here lets the next dismissal of this ad be handled.
            resetLoadState();
            dismissed.set(false);

            DirectMediationAdNotVerifyReason notVerifyReason = AdSettings.INSTANCE.getVerificationReason();
            // The ad is processed only when the holder exists and no settings-level verification
            // reason is set; otherwise it goes straight to the publisher.
            if (adHolder != null && adHolder.get() != null && notVerifyReason == null) {
                if (session != null) {
                    session.setAdLoaded(true);
                }
                adHolder.get().setInterstitialAd(interstitialAd);
                // processLoad is handed to the executor with postLoaded as its result handler,
                // which then posts finishLoaded to the main thread.
                ThreadExecutor.getInstance().execute(
                        new AdRunnable(() -> processLoad(interstitialAd)),
                        object -> postLoaded(interstitialAd, object)
                );
            } else {
                notifyLoaded(interstitialAd);
                if (notVerifyReason != null) {
                    if (session != null) {
                        // The session learns why the ad was not verified, with AdSdk.NONE and no
                        // ad data.
                        session.onVerificationResult(
                                new AdErrorInfo(AdFormat.INTERSTITIAL, interstitialAd.getAdUnitId(), adHolder != null ? adHolder.get() : null, AdSdk.NONE, null, ahListener, notVerifyReason)
                        );
                    }
                }
            }
        }


        private void postLoaded(InterstitialAd interstitialAd, Object object) {
            MainThread.post(() -> finishLoaded(interstitialAd));
        }

        private void finishLoaded(InterstitialAd interstitialAd) {
            notifyLoaded(interstitialAd);
            bindPaidEvents(interstitialAd);
            // The ad's callback must be read before attachFullScreenCallback replaces it;
            // otherwise the publisher's callback would be lost and showCallback would forward to
            // itself.
            fullScreenCallback = interstitialAd.getFullScreenContentCallback();
            attachFullScreenCallback();
        }

        /**
         * Builds the ad data for the loaded {@link InterstitialAd}, logs the response and, unless
         * the check result rejects the ad, reports the load to the listener.
         *
         * @param adObject The loaded AdMob {@link InterstitialAd} instance.
         */
        private void processLoad(InterstitialAd adObject) {
            if (adHolder == null || adHolder.get() == null) return;

            String name = null;
            if (adObject != null) {
                name = adObject.getResponseInfo().getMediationAdapterClassName();
            } else {
                name = AdSdk.ADMOB.getName();
            }

            // Building the ad data from the holder also refreshes adUnitId from the ad.
            AdDataHolder adData = createAdData(adHolder.get(), null, null);

            AdResponseLogger.logResponseInfo(adObject.getResponseInfo(), adData);

            AdResponseLogger.logResponse(adObject, adData, name);

            loadAd(adHolder.get().getAdMobInterstitialAd(), adData, name);
            // When validate returns false, the check result's payload replaces the listener, and
            // the new listener receives the check result's data.
            if (!validate(checkResult, AdFormat.INTERSTITIAL)) {
                listener = checkResult.getPayload();
                if (listener != null) {
                    listener.onAdLoaded(checkResult.getData());
                }
            }
        }


        /**
         * Wraps the paid event listener of the {@link InterstitialAd}.
         *
         * @param value The AdMob {@link InterstitialAd} instance to bind.
         */
        public final void bindPaidEvents(InterstitialAd value) {
            // The session receives a getter and a setter for the ad's paid-event listener, plus
            // the logger and event listener; releasePaidEvent later releases it, and first
            // releases the previous ad's.
            releasePaidEvent();
            paidEventHolder = new MediationSession(
                    value::getOnPaidEventListener,
                    v -> {
                        value.setOnPaidEventListener((OnPaidEventListener) v);
                        return Unit.INSTANCE;
                    },
                    adapterLogger,
                    eventListener,

                    null
            );
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (loadCallback != null) {
                loadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    public AdMobInterstitialAdapter(@NonNull MediationParams mediationParams) {
        super(mediationParams);
        loadCallback = (InterstitialAdLoadCallback) mediationParams.getCallback();
        // Field initializers, including showCallback and adMobLoadCallback, have run by this
        // point, so initialize sees both.
        initialize();
    }


}
