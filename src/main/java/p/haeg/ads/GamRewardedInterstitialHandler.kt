/*
 * Handles a GAM rewarded interstitial load and then its full-screen events. When an ad loads and a
 * not-verify reason is set, the ad goes straight to the publisher's load callback and an error is
 * reported. Otherwise the ad is stored in the referenced AHGAMRewardedInterstitialAd and ad data
 * and a holder are built in a coroutine. On completion, a main-thread step tells the publisher,
 * sets up the paid-event presenter, saves the ad's own full-screen callback and puts
 * GamFullScreenCallback in its place. Full-screen events are then passed on to the saved callback.
 */
package p.haeg.ads

import android.text.TextUtils
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.appharbr.sdk.engine.mediators.gam.rewardedinterstitial.AHGAMRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GamRewardedInterstitialHandler(mediationParams: MediationParams) : AdLoaderBase<AHGAMRewardedInterstitialAd>(mediationParams) {

    /**
     * Kept as a property so the inner callbacks can read mediationParams.callback, the publisher's
     * load callback.
     */
    val mediationParams = mediationParams

    private var presenter: MediationSession? = null
    /**
     * The full-screen callback the ad carried at load time; GamFullScreenCallback passes every
     * event on to it.
     */
    private var fullScreenCallback: FullScreenContentCallback? = null

    private val loadCallback = GamRewardedLoadCallback()
    private val fullScreenListener = GamFullScreenCallback()

    fun createAdInfo(
        view: AHGAMRewardedInterstitialAd,
        creativeId: String?,
        excludedData: Any?
    ): AdData {
        val rewardedInterstitialAd = view.rewardedInterstitialAd
        // adUnitId is set before the !! below, so a wrapper with no ad leaves it null and then
        // throws.
        adUnitId = rewardedInterstitialAd?.adUnitId
        return AdData(
            AdSdk.GAM,
            rewardedInterstitialAd!!,
            AdFormat.REWARDED_INTERSTITIAL,
            rewardedInterstitialAd.adUnitId
        )
    }

    override fun onPrepare() {}

    override fun release() {
        // The saved publisher callback is dropped before base release, and the presenter is
        // released last.
        fullScreenCallback = null
        super.release()
        clearPresenter()
    }

    private inner class GamRewardedLoadCallback : RewardedInterstitialAdLoadCallback() {

        private fun setupPresenter(ad: RewardedInterstitialAd) {
            // The session reads and replaces the ad's onPaidEventListener through these getter and
            // setter lambdas rather than holding the ad itself. The previous ad's presenter is
            // released first.
            clearPresenter()
            presenter = MediationSession(
                { ad.onPaidEventListener },
                { ad.onPaidEventListener = it },
                coroutineScope,
                eventHandler
            )
        }

        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            super.onAdLoaded(ad)
            cleanupAd()
            val callback = mediationParams.callback as? RewardedInterstitialAdLoadCallback
            val notVerifyReason = AdSettings.notVerifyReason
            // In this branch no holder, presenter or own full-screen listener is set up, and the
            // ad is not stored in adReference.
            if (notVerifyReason != null) {
                callback?.onAdLoaded(ad)
                session?.notifyError(
                    AdErrorInfo(
                        AdFormat.REWARDED_INTERSTITIAL,
                        ad.adUnitId,
                        adReference?.get(),
                        AdSdk.NONE,
                        null,
                        ahListener,
                        notVerifyReason
                    )
                )
            } else {
                session?.notifyLoadResult(true)
                (adReference.get())?.rewardedInterstitialAd = ad
                // Use the first adapter that served the ad without an error
                var adapterClassName: String? = null
                // Example: responses [A with error, B clean, C clean] pick B; if every entry has
                // an error or an empty class name, the GAM name is used.
                for (adapterResponse in ad.responseInfo.adapterResponses) {
                    if (adapterResponse.adError == null && !TextUtils.isEmpty(adapterResponse.adapterClassName)) {
                        adapterClassName = adapterResponse.adapterClassName
                        break
                    }
                }
                if (adapterClassName == null) {
                    adapterClassName = AdSdk.GAM.getName()
                }

                // invokeOnCompletion runs however this job ends, including the early return below
                // or a failure, so the publisher is always told the ad loaded.
                coroutineScope.launch {
                    val adData = createAdInfo(adReference.get()!!, null, null)
                    AdResponseLogger.logResponseInfo(ad.responseInfo, adData)
                    AdResponseLogger.logAd(ad, adData, adapterClassName)
                    createAdHolder(ad, adData, adapterClassName)
                    // An early return leaves listener unchanged, so attachCallback only installs
                    // the own listener if one was already set.
                    if (checkAdAvailable(adHolder, AdFormat.REWARDED_INTERSTITIAL)) {
                        return@launch
                    }

                    listener = adHolder?.adListener
                    listener?.onAdLoaded(adHolder?.adData)
                }.invokeOnCompletion {
                    coroutineScope.launch(Dispatchers.Main) {
                        // finally makes sure finishLoad runs even if the publisher's callback
                        // throws.
                        try {
                            callback?.onAdLoaded(ad)
                        } finally {
                            session?.finishLoad()
                        }
                        notifyLoaded()
                        setupPresenter(ad)
                        // The ad's current callback must be saved before attachCallback replaces
                        // it. The other order would save GamFullScreenCallback itself, and
                        // forwarding would call back into it.
                        setFullScreenCallback(ad.fullScreenContentCallback)
                        attachCallback()
                    }
                }
            }
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            val callback = mediationParams.callback as? RewardedInterstitialAdLoadCallback
            callback?.onAdFailedToLoad(loadAdError)
        }
    }

    override fun onCleanup() {}

    override fun attachCallback() {
        // Without a listener the ad keeps the publisher's callback, and full-screen events skip
        // this handler.
        if (listener != null) {
            (adReference.get())?.rewardedInterstitialAd?.fullScreenContentCallback =
                fullScreenListener
        }
    }

    private inner class GamFullScreenCallback : FullScreenContentCallback() {
        override fun onAdClicked() {
            super.onAdClicked()
            fullScreenCallback?.onAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            listener?.onAdClosed()
            // Cleanup runs through eventHandler. The publisher's dismiss callback and
            // notifyDismissed run on the main thread, and the ad reference is cleared afterwards.
            eventHandler?.dispatch {
                cleanupAd()
                runOnMainThread {
                    fullScreenCallback?.onAdDismissedFullScreenContent()
                    notifyDismissed()
                }
                clearAdReference()
            }
        }

        private fun clearAdReference() {
            // The callback is unhooked before the ad is dropped, so the dropped ad no longer
            // points at this listener.
            adReference.get()?.rewardedInterstitialAd?.fullScreenContentCallback = null
            (adReference.get())?.rewardedInterstitialAd = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            fullScreenCallback?.onAdFailedToShowFullScreenContent(adError)
            // A failed show also drops the ad, so it cannot be shown again from this wrapper.
            clearAdReference()
            notifyFailedToShow()
        }

        override fun onAdImpression() {
            super.onAdImpression()
            fullScreenCallback?.onAdImpression()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            // Asserts a session exists; the call throws if none was attached before the show.
            session!!.onShowed()
            listener?.onAdShown(adReference.get()?.rewardedInterstitialAd)
            fullScreenCallback?.onAdShowedFullScreenContent()
            notifyShown()
        }
    }

    fun getFullScreenCallback(): FullScreenContentCallback? {
        return fullScreenCallback
    }

    fun setFullScreenCallback(fullScreenCallback: FullScreenContentCallback?) {
        this.fullScreenCallback = fullScreenCallback
    }

    fun clearPresenter() {
        if (presenter != null) {
            presenter!!.release()
        }
        presenter = null
    }

    override fun getLoadCallback(): RewardedInterstitialAdLoadCallback {
        return loadCallback
    }

    /**
     * Returns the one shared load callback each time, so repeated loads reuse the same instance.
     */
    override fun createLoadCallback(): RewardedInterstitialAdLoadCallback {
        return getLoadCallback()
    }
}
