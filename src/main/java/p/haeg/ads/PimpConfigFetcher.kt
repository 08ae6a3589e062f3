/*
 * Supplies the event parameters and the endpoint used when fetching the pimp configuration.
 */
package p.haeg.ads

import com.appharbr.sdk.configuration.model.pimp.PimpData

class PimpConfigFetcher<T> : BaseConfigFetcher<T>() {
    override fun fetchEventParams(): EventParams {
        return AdIdentifier(null, null).getBaseNewEventsData(true, false, false, "json", PimpData.collect())
    }

    override fun getPimpUrl(): String {
        val apiUrl: String = AppConfig.getSettings().getString("apiUrl", "//gateway.example/api/")
        val pimpEndpoint: String = AppConfig.getSettings().getString("pimpEndpoint", "v1/sdkpimp")

        // The parts are joined with no separators, so the stored apiUrl must start with two
        // slashes and end with one.
        return "https:$apiUrl$pimpEndpoint"
    }
}
