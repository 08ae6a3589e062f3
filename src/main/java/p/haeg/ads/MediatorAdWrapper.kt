/*
 * Adapts an ad object held by a mediator to AdWrapperBase. Ad-level queries such as id, source,
 * event info and data source go to the extractor. Mediation metadata such as SDKs, ad unit,
 * placement, container and size comes from mediatorExtraData. The ad is held only weakly, and both
 * helpers are released once the base class reports it physically destroyed.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class MediatorAdWrapper(
    adObject: Any,
    private val classNameList: List<String>?,
    private val adFormat: AdFormat,
    private val mediatorExtraData: AdData,
    private val extractor: AdHolder<Any>,
    eventBus: AdEventListener
) : AdWrapperBase<Any>(classNameList, eventBus), AdObjectHolder<Any> {

    init {
        // A weak reference keeps this wrapper from holding the ad object in memory.
        adObjectReference = WeakReference(adObject)
    }

    override fun adObjectPhysicallyDestroyed() {
        // Base cleanup runs first; after this the extractor and AdData are released and should not
        // be queried.
        super.adObjectPhysicallyDestroyed()
        extractor.release()
        mediatorExtraData.release()
    }

    override fun getAdSdk(): AdSdk = mediatorExtraData.adNetworkSdk

    override fun refreshData() {
        extractor.refresh()
    }

    override fun getDataSource(): DataSourceType = extractor.getDataSource()

    /**
     * The passed object is ignored; the source always comes from the extractor.
     */
    override fun extractAdSource(objectToSearch: Any?): String = extractor.getAdSource()

    override fun getAdContainer(): ViewGroup? = mediatorExtraData.getAdView() as? ViewGroup

    override fun getAdSize(): AdViewInfo = mediatorExtraData.getAdSize(adFormat)

    override fun isSupported(): Boolean = false
    override fun getAdObjectId(): String? = extractor.getAdObjectId()
    override fun getObjectClassName(): AdObjectExtractor<*> = extractor
    override fun getAdEventInfo(): AdFormatType? = extractor.getAdEventInfo()
    override fun getAdObjectInfo(): String? = extractor.getAdObjectInfo()
    override fun getAdUnitId(): String = mediatorExtraData.adUnitId
    override fun getPlacementId(): String? = mediatorExtraData.getPlacementId()
    /**
     * Neither fallback exists for mediated ads, so both getters return null.
     */
    override fun getFallbackObject(): Void? = null
    override fun getFallback(): Void? = null
    override fun getMediatorSdk(): AdSdk = mediatorExtraData.mediatorSdk
    override fun onAdLoaded(data: Any?) {
        // The extractor receives the WeakReference itself, not the ad; the data argument is
        // ignored.
        adObjectReference?.let {
            extractor.onAdObjectLoaded(it)
        }
    }

}
