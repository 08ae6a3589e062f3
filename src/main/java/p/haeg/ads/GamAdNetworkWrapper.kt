/*
 * Exposes an ad object, its params and a response built from them for a check result. For MAX ads
 * the stored object is transformed and written back before it is returned.
 */
package p.haeg.ads

import com.appharbr.sdk.engine.AdSdk

internal class GamAdNetworkWrapper(private val adNetworkParams: AdapterParams) : AdCheckResult() {

    override fun getAdObject(): Any? {
        return when (adNetworkParams.adInfo.sdk) {
            AdSdk.MAX -> refreshAndGet()
            else -> adNetworkParams.adObject
        }
    }

    override fun getAdNetworkParams(): AdapterParams {
        return adNetworkParams
    }

    override fun createAdResponse(): AdResponse {
        return AdResponseFactory().createResponse(adNetworkParams)
    }

    override fun getNullResult(): Nothing? {
        return null
    }

    fun refreshAndGet(): Any? {
        // Overwrites the stored object, so later reads see the transformed value.
        adNetworkParams.adObject = AppLovinConfig.transform(adNetworkParams.adObject)
        return adNetworkParams.adObject
    }
}
