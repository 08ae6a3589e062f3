/*
 * Chooses the adapter and player-key config for a Prebid interstitial. The params are wrapped in
 * PrebidInterstitialData, which is stored back on the params, and the ad found for them is
 * attached by weak reference. The data's type then selects MRAID or VAST keys for the mediation
 * SDK, and isMraid picks the adapter class.
 */
package p.haeg.ads

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference

class PrebidInterstitialFactory : AdNetworkFactory {

    override fun createAdapter(adNetworkParams: AdapterParams): AdListener {
        val adData = PrebidInterstitialData(adNetworkParams)
            .also { data ->
                adNetworkParams.setAdData(data)
                // When no ad is found, the data keeps no reference. The weak reference lets the ad
                // be collected while the data still exists.
                PrebidInterstitialHelper.findAd(adNetworkParams)?.let { ad ->
                    data.setAdReference(WeakReference(ad))
                }
            }


        val config = chooseDialogConfig(adNetworkParams, adData.getAdDataType())

        // Everything that is not MRAID, including unknown types, goes to the VAST adapter.
        return if (adData.isMraid()) {
            MraidInterstitialAdapter(adNetworkParams, config)
        } else {
            ErrorLogger.log("PrebidMediationInterstitialMraidAdNetwork")
            VastInterstitialAdapter(adNetworkParams, config)
        }
    }

    /**
     * Any data type other than MRAID or VAST falls back to the default config. So does any
     * mediation SDK other than AdMob or MAX in the builders below.
     */
    private fun chooseDialogConfig(
        adNetworkParams: AdapterParams,
        runtimeRenderedBy: AdDataType
    ): PrebidInterstitialConfig = when (runtimeRenderedBy) {
        AdDataType.MRAID -> buildMraidConfig(adNetworkParams)
        AdDataType.VAST -> buildVastConfig(adNetworkParams)
        else -> PrebidInterstitialConfig()
    }

    private fun buildMraidConfig(adNetworkParams: AdapterParams): PrebidInterstitialConfig =
        when (adNetworkParams.getMediationInfo().getMediationSdk()) {
            AdSdk.ADMOB -> PrebidInterstitialConfig(
                AdPlayerKey.PREBID_ADMOB_INTERSTITIAL_MRAID_WEBVIEW,
                AdPlayerKey.PREBID_ADMOB_INTERSTITIAL_MRAID_DIALOG
            )
            AdSdk.MAX -> PrebidInterstitialConfig(
                AdPlayerKey.PREBID_MAX_INTERSTITIAL_MRAID_WEBVIEW,
                AdPlayerKey.PREBID_MAX_INTERSTITIAL_MRAID_DIALOG
            )

            else -> PrebidInterstitialConfig()
        }

    /**
     * VAST configs add an ExoPlayer key to the webview and dialog keys. For example, MAX mediation
     * with VAST data yields the three PREBID_MAX_INTERSTITIAL_VAST keys.
     */
    private fun buildVastConfig(adNetworkParams: AdapterParams): PrebidInterstitialConfig =
        when (adNetworkParams.getMediationInfo().getMediationSdk()) {
            AdSdk.ADMOB -> PrebidInterstitialConfig(
                AdPlayerKey.PREBID_ADMOB_INTERSTITIAL_VAST_WEBVIEW,
                AdPlayerKey.PREBID_ADMOB_INTERSTITIAL_VAST_DIALOG,
                AdPlayerKey.PREBID_ADMOB_INTERSTITIAL_VAST_EXOPLAYER
            )
            AdSdk.MAX -> PrebidInterstitialConfig(
                AdPlayerKey.PREBID_MAX_INTERSTITIAL_VAST_WEBVIEW,
                AdPlayerKey.PREBID_MAX_INTERSTITIAL_VAST_DIALOG,
                AdPlayerKey.PREBID_MAX_INTERSTITIAL_VAST_EXOPLAYER
            )
            else -> PrebidInterstitialConfig()
        }


}
