/*
 * Wraps the loading and full-screen events of a rewarded interstitial ad so the loaded ad is
 * logged and tracked before the publisher's own callbacks are called. The load callback stores the
 * ad in the wrapper held by adReference and runs logging, tracking and the internal listener in a
 * coroutine. Only when that coroutine ends does it deliver the publisher's onAdLoaded on the main
 * thread, create a session around the paid-event listener and install its own full-screen
 * callback. The publisher's earlier full-screen callback is kept in externalFullScreenCallback,
 * and each full-screen event is passed to it as well as to the internal listener.
 */
package p.haeg.ads

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.appharbr.sdk.engine.mediators.admob.rewardedinterstitial.AHAdmobRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

import android.text.TextUtils

internal class AdMobRewardedInterstitialMediatorHandler(
    private val mediationParams: MediationParams,
) : AdLoaderBase<AHAdmobRewardedInterstitialAd>(mediationParams) {
    /**
     * getLoadCallback and provideLoadCallback both return this same instance every time.
     */
    private val callback = LoadCallback()
    private val fullScreenCallback = FullScreenCallback()
    private var session: MediationSession? = null
    /**
     * Holds the full-screen callback the ad had before ours replaced it, so its events can still
     * be passed on; release sets it to null.
     */
    var externalFullScreenCallback: FullScreenContentCallback? = null
    /**
     * The forwarded callback is set to null first, so the null-safe forwarding calls do nothing
     * after this point; then the base class releases, then the paid-event session ends.
     */
    override fun release() {
        externalFullScreenCallback = null
        super.release()
        releaseSession()
    }

    override fun getLoadCallback(): RewardedInterstitialAdLoadCallback {
        return provideLoadCallback()
    }

    override fun detachViewListeners() {
    }

    /**
     * Our callback replaces whatever callback the ad had, which is why the load path saves that
     * callback into externalFullScreenCallback just before this call.
     */
    override fun attachFullScreenCallback() {
        if (adListener != null) {
            adReference.get()?.rewardedInterstitialAd?.fullScreenContentCallback = fullScreenCallback
        }
    }

    override fun attachViewListeners() {
    }

    override fun provideLoadCallback(): RewardedInterstitialAdLoadCallback = callback

    /**
     * Sets unitId as a side effect; the view must already hold the ad, which the load callback
     * sets before it calls this.
     */
    override fun createAdWrapper(
        view: AHAdmobRewardedInterstitialAd,
        creativeId: String?,
        excludedData: Any?,
    ): AdData {
        val admobAd = view.rewardedInterstitialAd
        unitId = admobAd?.adUnitId
        return AdData(AdSdk.ADMOB, admobAd!!, AdFormat.REWARDED_INTERSTITIAL, admobAd.adUnitId)
    }

    inner class LoadCallback : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            super.onAdLoaded(ad)
            // If the publisher callback is not a rewarded interstitial load callback, the cast
            // gives null and nothing is called.
            val callback = mediationParams.publisherCallback() as? RewardedInterstitialAdLoadCallback
            // A non-null reason sends the ad down the else branch: the publisher gets it directly
            // and the reason is reported instead.
            val notVerifyReason = AdSettings.directMediationAdNotVerifyReason()
            resetState()
            if (adReference.get() != null && notVerifyReason == null) {
                // Callbacks stay held until the finally block on the main thread releases them.
                callbackHandler?.setHoldingCallbacks(true)
                adReference.get()?.setRewardedInterstitialAd(ad)
                // first adapter that served the ad without an error
                var adapterClassName: String? = null
                // For example, with responses [A with an error, B with no error], B's class name
                // is used; if none qualify, the AdMob name is the fallback.
                for (adapterResponseInfo in ad.responseInfo.adapterResponses) {
                    if (adapterResponseInfo.adError == null
                        && !TextUtils.isEmpty(adapterResponseInfo.adapterClassName)
                    ) {
                        adapterClassName = adapterResponseInfo.adapterClassName
                        break
                    }
                }
                val coreMediatorName = adapterClassName ?: AdSdk.ADMOB.getName()

                mediationCoroutineScope.launch {
                    val adData = createAdWrapper(adReference.get()!!, null, null)
                    AdResponseLogger.logResponseInfo(ad.responseInfo, adData)
                    AdResponseLogger.logAd(
                        ad,
                        adData,
                        coreMediatorName
                    )
                    trackLoadedAd(ad, adData, coreMediatorName)

                    // When this returns early, the internal listener is neither set nor told, but
                    // the completion handler below still runs.
                    if (preventFurtherProcessing(adResponse, AdFormat.REWARDED_INTERSTITIAL))
                        return@launch

                    adListener = adResponse?.adListener()
                    adListener?.onAdLoaded(adResponse?.loadedAd())
                }.invokeOnCompletion {
                    // The finally block releases held callbacks even if the publisher callback
                    // throws. The ad's full-screen callback is read only after onAdLoaded, so one
                    // the publisher sets there is captured.
                    mediationCoroutineScope?.launch(Dispatchers.Main) {
                        try {
                            callback?.onAdLoaded(ad)
                        } finally {
                            callbackHandler?.releaseHeldCallbacks()
                        }
                        createMediationSession(ad)
                        onLoadCompleted()
                        externalFullScreenCallback = ad.fullScreenContentCallback
                        attachFullScreenCallback()
                    }
                }
            } else {
                callback?.onAdLoaded(ad)
                notVerifyReason?.let {
                    callbackHandler.reportAdNotVerified(
                        AdErrorInfo(
                            AdFormat.REWARDED_INTERSTITIAL,
                            ad.adUnitId,
                            adReference.get(),
                            AdSdk.NONE,
                            null, ahListener, it
                        )
                    )
                }
            }
        }

        /**
         * The session gets and sets the ad's paid-event listener only through these two lambdas;
         * the previous ad's session is released first.
         */
        private fun createMediationSession(ad: RewardedInterstitialAd) {
            releaseSession()
            session = MediationSession(
                { ad.onPaidEventListener },
                { ad.onPaidEventListener = it },
                mediationCoroutineScope,
                eventTracker
            )
        }

        /**
         * Failures go to the same publisher callback that onAdLoaded uses.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            (mediationParams.publisherCallback() as? RewardedInterstitialAdLoadCallback)?.onAdFailedToLoad(
                loadAdError
            )
        }
    }

    /**
     * Because session is set to null, a second call does nothing.
     */
    fun releaseSession() {
        session?.release()
        session = null
    }

    inner class FullScreenCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            // The internal listener hears of the close at once; the rest runs inside trackEvents.
            adListener?.onAdClosed()
            eventTracker?.trackEvents {
                resetState()
                // The publisher's dismissal and onAdDismissed are posted to the main thread, while
                // the ad references below are cleared right away.
                MainThread.post {
                    externalFullScreenCallback?.onAdDismissedFullScreenContent()
                    onAdDismissed()
                }
                clearAdReferences()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            // The publisher is told first, then the wrapper is emptied before onAdFailedToShow
            // runs.
            externalFullScreenCallback?.onAdFailedToShowFullScreenContent(adError)
            clearAdReferences()
            onAdFailedToShow()
        }

        override fun onAdImpression() {
            super.onAdImpression()
            externalFullScreenCallback?.onAdImpression()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            callbackHandler.notifyAdShown()
            // The internal listener receives the ad the wrapper still holds, which
            // clearAdReferences has not yet removed at this point.
            adListener?.onAdDisplayed(adReference.get()?.rewardedInterstitialAd)
            externalFullScreenCallback?.onAdShowedFullScreenContent()
            onAdShown()
        }

        override fun onAdClicked() {
            super.onAdClicked()
            adListener?.onAdClicked()
            externalFullScreenCallback?.onAdClicked()
        }

        /**
         * First removes our callback from the ad, while the ad can still be reached through
         * adReference, then removes the ad from the wrapper.
         */
        private fun clearAdReferences() {
            adReference.get()?.rewardedInterstitialAd?.fullScreenContentCallback = null
            adReference.get()?.setRewardedInterstitialAd(null)
        }
    }
}
