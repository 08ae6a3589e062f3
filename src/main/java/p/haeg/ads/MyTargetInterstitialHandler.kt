/*
 * Wraps a myTarget interstitial so the SDK reports to mediaListener, which is returned by
 * getAdCallback. Each SDK callback goes first to the internal listener and then to
 * externalListener, which prepareListener takes from the mediation params or from the ad itself.
 * On load, the ad is held weakly and tagged with its ad source. A new adapter is then built inside
 * coroutineScope, and the external onLoad runs on the main thread only after that adapter has been
 * told of the load.
 */
package p.haeg.ads

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.my.target.ads.InterstitialAd
import com.my.target.ads.InterstitialAd.InterstitialAdListener
import com.my.target.common.models.IAdLoadingError
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyTargetInterstitialHandler(
    private val mediationParams: MediationParams,
) : AdLoaderBase<InterstitialAd>(mediationParams) {

    /**
     * Stays null until prepareListener runs; while null, callbacks reach only the internal
     * listener.
     */
    private var externalListener: InterstitialAdListener? = null

    init {
        registerHandler()
    }

    private val mediaListener: InterstitialAdListener = object : InterstitialAdListener {
        override fun onClick(ad: InterstitialAd) {
            listener?.onAdClicked()
            externalListener?.onClick(ad)
        }

        override fun onDismiss(ad: InterstitialAd) {
            // Close is reported before stop, and both are reported before the external dismiss.
            listener?.onAdClosed()
            listener?.onStop()
            externalListener?.onDismiss(ad)
        }

        override fun onDisplay(ad: InterstitialAd) {
            // Tracking starts before any listener hears of the display; the weak reference may
            // already yield null here.
            tracker.startTracking()
            listener?.onAdDisplayed(adReference.get())
            externalListener?.onDisplay(ad)
        }

        fun onFailedToShow(ad: InterstitialAd) {

        }

        override fun onLoad(ad: InterstitialAd) {
            onLoaded()
            adReference = WeakReference(ad)
            val extraData = createExtraData(ad, null, null)
            extraData.setAdNetworkSdk(AdSdk.MYTARGET)
            // If coroutineScope is null, no adapter is created and the external onLoad never
            // fires.
            coroutineScope?.launch {
                // Each load replaces the internal listener with a freshly selected adapter for
                // this ad.
                listener = AdapterSelector().createAdapter(createAdNetworkParams(ad, extraData, "MyTargetMediationAdapter"))
                listener!!.onAdLoaded(ad)
                withContext(Dispatchers.Main) {
                    externalListener?.onLoad(ad)
                }
            }
        }

        override fun onNoAd(error: IAdLoadingError, ad: InterstitialAd) {
            // A failed load goes only to the external listener; the internal listener is not told.
            externalListener?.onNoAd(error, ad)
        }

        override fun onVideoCompleted(ad: InterstitialAd) {
            externalListener?.onVideoCompleted(ad)
        }

    }

    /**
     * Both a null ad and a null adSource give an empty string.
     */
    private fun adSourceOf(ad: InterstitialAd?): String = ad?.adSource ?: ""

    override fun createExtraData(view: InterstitialAd, creativeId: String?, excludedData: Any?): AdData {
        val source = adSourceOf(view)
        // The computed source is also kept in adSource, besides being placed in the returned
        // AdData.
        adSource = source
        return AdData(AdSdk.MYTARGET, view, AdFormat.INTERSTITIAL, source)
    }

    override fun prepareListener() {
        // A mediator listener of another type falls back to the ad's own listener; if the ad has
        // been collected, the result is null.
        externalListener = mediationParams.mediatorListener as? InterstitialAdListener ?: adReference.get()?.listener
    }

    override fun getAdCallback(): Any {
        return mediaListener
    }

    override fun onReset() {

    }

    override fun onCleanup() {

    }
}
