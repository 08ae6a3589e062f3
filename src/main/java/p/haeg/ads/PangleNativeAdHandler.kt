/*
 * Resolves the Pangle native ad object behind adapter params and builds the bundle that tracks it.
 * When the mediator is AdMob, GAM or MAX, the PAGNativeAd is dug out of the mediator's object by
 * reflection. For any other mediator, the params' ad object is used as is. buildNativeAd then tags
 * video creatives separately from all others.
 */
package p.haeg.ads

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData

class PangleNativeAdHandler(
    private val adNetworkParams: AdapterParams
) : AdCheckResult() {

    override fun getAdNetworkParams(): AdapterParams = adNetworkParams

    override fun resolveAdObject(): Any? {
        // Only these three mediators need the reflective lookup; every other SDK's object is
        // returned unchanged.
        return when (adNetworkParams.getAdData().mediatorSdk) {
            AdSdk.ADMOB, AdSdk.GAM,
            AdSdk.MAX,
                -> createPangleNativeAd()

            else -> adNetworkParams.getAdObject()
        }
    }

    private fun createPangleNativeAd(): Any? {
        // Checking by name first keeps the later PAGNativeAd::class.java reference from running
        // when the Pangle SDK is absent.
        if (!MainThread.classExists("com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd")) {
            return null
        }
        val config = AdapterRegistry.getInstance()
            .getConfig(AdSdk.PANGLE, AdFormat.NATIVE) as PangleNativeConfig

        return ReflectionUtils.findObject<PAGNativeAd, Any>(
            ReflectionKey.PANGLE_NATIVE_OBJECT, PAGNativeAd::class.java, adNetworkParams.getAdObject(), 3
        )
    }

    override fun getEmptyAd(): Void? = null

    override fun buildNativeAd(): NativeAdBundle {
        val ad = getAdObject()
        return if (ad is PAGNativeAd) {
            val nativeAdData = ad.nativeAdData
            // A video media type gives NATIVE_VAST; a null nativeAdData or any other type, such as
            // an image, gives NATIVE_AD.
            val nativeType = when (nativeAdData?.mediaType) {
                PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo ->
                    AdFormatType.NATIVE_VAST

                else -> AdFormatType.NATIVE_AD
            }

            NativeAdBundle(
                NativeAdDetector(),
                NativeAdTracker(
                    adNetworkParams.getAdData(),
                    nativeType,
                    AdFormat.NATIVE,
                    PangleNativeDataExtractor(ad),
                    null,
                    adNetworkParams.getEventBus()
                )
            )
        } else {
            // Any object that is not a PAGNativeAd, including null, gets a bundle with neither
            // detector nor tracker.
            NativeAdBundle(null, null)
        }
    }
}
