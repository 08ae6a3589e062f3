/*
 * Resolves the banner object to inspect from the ad held in the adapter params. Under AdMob, GAM
 * or MAX mediation, the real banner is read by reflection from a field whose name comes from the
 * registered banner config. Under any other mediation, the params' ad is returned unchanged.
 */
package p.haeg.ads

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd

class PangleBannerAdapter(private val adNetworkParams: AdapterParams) : AdCheckResult() {
    override fun getAdNetworkParams(): AdapterParams {
        return adNetworkParams
    }

    override fun createAdapterWrapper(): AdapterWrapper {
        return AdapterWrapper(getAdNetworkParams())
    }

    override fun resolveAd(): Any? {
        return when (getAdNetworkParams().getMediationInfo().getMediationSdk()) {
            AdSdk.ADMOB, AdSdk.GAM -> createAdmobBannerAd()
            AdSdk.MAX -> createMaxBannerAd()
            else -> getAdNetworkParams().getAd()
        }
    }

    override fun resolveEmptyAd(): Void? {
        return null
    }

    private fun createAdmobBannerAd(): Any? {
        // Returns null instead of reflecting when the banner class is not on the classpath.
        if (!MainThread.isClassAvailable("com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd")) {
            return null
        }
        return ReflectionUtils.findFieldValue(
            PAGBannerAd::class.java, getAdNetworkParams().getAd(),
            getPangleBannerConfig().getAdmob().md
        )
    }

    private fun createMaxBannerAd(): Any? {
        if (!MainThread.isClassAvailable("com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd")) {
            return null
        }
        return ReflectionUtils.findFieldValue(
            PAGBannerAd::class.java, getAdNetworkParams().getAd(),
            getPangleBannerConfig().getMax().md
        )
    }

    private fun getPangleBannerConfig(): PangleBannerConfig {
        // The registry must hold a PangleBannerConfig for Pangle banners, or this cast throws.
        return AdapterRegistry.getInstance().getConfig(AdSdk.PANGLE, AdFormat.BANNER) as PangleBannerConfig
    }

}
