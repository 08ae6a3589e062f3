/*
 * Wraps a PubMatic OpenWrap rewarded ad so that the SDK's own listener gets every ad event first,
 * reports loads, opens and closes to the tracker, and then forwards each event to the app's
 * listener taken from mediationParams. A received ad takes one of three paths. With a direct
 * mediation reason, it is forwarded and logged as an error. If AdVerifier accepts it, the load is
 * reported on a coroutine before the app hears of it. Otherwise it is cast to a GAM RewardedAd and
 * handed to the GAM wrapper path. The adOpened flag and the gamWrapper field are shared between
 * the callbacks and are cleared in onReset.
 */
package p.haeg.ads

import com.appharbr.sdk.engine.AdBlockReason
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.appharbr.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.POBAdEventListener
import com.pubmatic.sdk.rewardedad.POBRewardedAd
import com.pubmatic.sdk.rewardedad.POBRewardedAd.POBRewardedAdListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenWrapRewardedAdapter(
    override val mediationParams: MediationParams
) : BaseAdapter<POBRewardedAd>(mediationParams) {

    private var externalListener: POBRewardedAdListener? = null
    private lateinit var internalAdListener: POBRewardedAdListener
    /**
     * Set only in onAdOpened and cleared in onReset; it makes onAdClosed ignore closes with no
     * prior open and makes onAdBlocked do nothing once the ad is showing.
     */
    private val adOpened = AtomicBoolean(false)
    /**
     * Non-null only after an ad went down the GAM path in onAdReceived; while it is set,
     * onAdOpened and onAdClosed skip finishOpen and finishReset.
     */
    private var gamWrapper: GamWrapper? = null

    init {
        initState()
        // The safe cast gives null when the app listener is another type, and every forward below
        // uses ?. so events then reach no app listener.
        externalListener = mediationParams.adListener as? POBRewardedAdListener
        // Must run before registerListeners, because getInternalListener reads this lateinit field
        // and would throw if it were unset.
        createInnerListener()
        registerListeners()
    }

    fun createInnerListener() {
        internalAdListener = OpenWrapRewardedListener()
    }

    override fun getInternalListener(): POBRewardedAdListener = internalAdListener

    override fun onAdBlocked(adBlockReasons: Array<out AdBlockReason>?) {
        super.onAdBlocked(adBlockReasons)

        // A block that arrives after the ad opened sends no close.
        if (adOpened.get()) return

        // Returns when BlockChecker.isBlocked reports true for these reasons, so only the other
        // case reaches the close below.
        if (BlockChecker.isBlocked(adBlockReasons)) return

        // The cast to POBAdEventListener is attempted only when a class is found under that name.
        if (MainThread.isClassAvailable("com.pubmatic.sdk.openwrap.core.POBAdEventListener")) {
            val listener = cast(POBAdEventListener::class.java, viewRef.get(), 1)
            listener?.onAdClosed()
        }
    }

    override fun registerBlockListener() {}

    override fun resetState() {
        super.resetState()
        initState()
    }

    private fun initState() {}

    override fun buildMediatorData(
        view: POBRewardedAd,
        creativeId: String?,
        excludedData: Any?
    ): AdData {
        // Stores the request's ad unit id, or null when the ad has no adRequest; the same value
        // goes into the AdData.
        adInfo = view.adRequest?.adUnitId
        return AdData(AdSdk.GAM, view, AdFormat.REWARDED, adInfo)
    }

    override fun onReset() {
        // Clears per-ad state and releases any GAM wrapper before the base reset runs.
        adOpened.set(false)
        gamWrapper?.release()
        gamWrapper = null
        super.onReset()
    }


    override fun attachFullScreenCallback() {}

    override fun onDestroyed() {}

    private inner class OpenWrapRewardedListener : POBRewardedAdListener() {

        override fun onAdReceived(ad: POBRewardedAd) {
            // Each received ad starts from clean state, so a previous ad's open flag and GAM
            // wrapper never carry over.
            onReset()
            val directMediationReason = AdSettings.getDirectMediationReason()
            // With a reason, the app still gets onAdReceived, but the tracker records an error
            // with AdSdk.NONE and the ad is not verified or reported as loaded.
            if (directMediationReason != null) {
                externalListener?.onAdReceived(ad)
                // An empty id is used when mediationParams has none.
                val adUnitId = mediationParams.adUnitId ?: ""

                adTracker.onError(
                    AdErrorInfo(
                        AdFormat.REWARDED,
                        adUnitId, viewRef.get(),
                        AdSdk.NONE,
                        null,
                        appHarbrListener,
                        directMediationReason
                    )
                )
                return
            }

            if (AdVerifier.verify(ad)) {
                val scope = coroutineScope
                if (scope != null) {
                    // handleAdLoaded runs on the scope's dispatcher, and the app callback and
                    // finishLoad then run on the main thread, so the app hears of the ad only
                    // after its load is reported.
                    scope.launch {
                        handleAdLoaded(ad)
                        withContext(Dispatchers.Main) {
                            externalListener?.onAdReceived(ad)
                            finishLoad()
                        }
                    }
                    return
                }
            } else {
                // Path for ads that AdVerifier rejects: the same ad is treated as a GAM
                // RewardedAd.
                val dfpAd = cast(RewardedAd::class.java, ad, 1)
                gamWrapper = GamWrapper(ad, dfpAd, externalListener)
                val adapter = AHGamRewardedAd()

                // The copied params swap in the GAM adapter and the wrapper's callback, so GAM
                // events are routed through gamWrapper rather than straight to the app.
                val mediationParamsUpdated = mediationParams.copy(
                    adapter = adapter,
                    adListener = gamWrapper?.getCallback()
                )
                val loadListener = WrapperLoadListener(this@OpenWrapRewardedAdapter)
                val gamAdapter = RewardedAdWrapper(mediationParamsUpdated, loadListener)

                // The wrapper reports back to this adapter through WrapperLoadListener, and the
                // app is told right after, on the same thread.
                gamAdapter.onAdReady(dfpAd)
                externalListener?.onAdReceived(ad)
            }
        }

        private fun handleAdLoaded(ad: POBRewardedAd) {
            try {
                val adData = buildMediatorData(ad, null, null)
                // Replaces the GAM sdk set by buildMediatorData with OPEN_WRAP_DFP for this
                // report.
                adData.setSdk(AdSdk.OPEN_WRAP_DFP)
                reportLoad(ad, adData, "OpenWrapDfpRewardedAdapter")
                // When canShowFormat is true for loadedAd, onAdLoaded is not called.
                if (canShowFormat(loadedAd, AdFormat.REWARDED)) return
                loadedAd?.let {
                    adListener = it.getAdListener()
                    adListener?.onAdLoaded(it.getAd())
                }
            } catch (e: Exception) {
                // The exception is logged and not rethrown, so the caller's main-thread forward
                // and finishLoad still run.
                ErrorLogger.log(e)
            }
        }

        override fun onAdFailedToLoad(ad: POBRewardedAd, error: POBError) {
            externalListener?.onAdFailedToLoad(ad, error)
        }

        override fun onAdImpression(ad: POBRewardedAd) {
            externalListener?.onAdImpression(ad)
        }

        override fun onAdOpened(ad: POBRewardedAd) {
            adOpened.set(true)
            adTracker?.onShown()
            adListener?.onOpened(ad)
            externalListener?.onAdOpened(ad)
            if (gamWrapper == null) finishOpen()
        }

        override fun onAdClicked(ad: POBRewardedAd) {
            adListener?.onAdClicked()
            externalListener?.onAdClicked(ad)
        }

        override fun onAdClosed(ad: POBRewardedAd) {
            // A close with no matching open is dropped entirely.
            if (!adOpened.get()) return
            adListener?.let {
                it.onAdClosed()
                it.onStop()
            }
            externalListener?.onAdClosed(ad)
            if (gamWrapper == null) finishReset()
        }

        override fun onAdExpired(ad: POBRewardedAd) {
            externalListener?.onAdExpired(ad)
        }

        override fun onAppLeaving(ad: POBRewardedAd) {
            externalListener?.onAppLeaving(ad)
        }

        override fun onAdFailedToShow(ad: POBRewardedAd, error: POBError) {
            externalListener?.onAdFailedToShow(ad, error)
            // Runs after the app is told of the failure.
            finishShow()
        }

    }
}
