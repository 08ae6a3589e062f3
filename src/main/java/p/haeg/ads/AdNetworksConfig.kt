/*
 * Holds per-network configuration parsed from JSON: a list of adapter names, regex details for ad
 * UUIDs and several reflection-detail objects. The companion's fromJSONObject reads every value
 * into locals first. It copies them onto a fresh instance only once all reads succeed, so a parse
 * failure returns null rather than a partly filled object.
 */
package p.haeg.ads

import com.appharbr.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.appharbr.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.appharbr.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import com.appharbr.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class AdNetworksConfig {

    /**
     * This stays empty when the "adapters" key is absent or not an array. For example, ["a","b"]
     * gives two entries.
     */
    var adapters: List<String> = emptyList()

    var adUuidRegexList: List<RefStringConfigAdNetworksDetails> = emptyList()

    /**
     * Filled from "ad_data". The fields below map to keys in the same way, such as "wv" for
     * webView and "e_c_dialog" for errorCloseDialog.
     */
    var adData: RefJsonConfigAdNetworksDetails? = null

    var pData: RefGenericConfigAdNetworksDetails? = null

    var adUuid: RefGenericConfigAdNetworksDetails? = null

    var pUuid: RefGenericConfigAdNetworksDetails? = null

    var webView: RefGenericConfigAdNetworksDetails? = null

    var adDialog: RefGenericConfigAdNetworksDetails? = null

    var pollerConfig: RefDynamicPollerConfigAdNetworksDetails? = null

    var errorCloseDialog: RefGenericConfigAdNetworksDetails? = null


    companion object : JsonParser<AdNetworksConfig> {
        @JvmStatic
        override fun fromJSONObject(jsonObject: JSONObject?): AdNetworksConfig? {
            // A null object yields null without any parsing.
            jsonObject?.let { json ->
                try {
                    val adapters: JSONArray? = json.optJSONArray("adapters")
                    val adaptersList = mutableListOf<String>()
                    if (adapters != null) {
                        for (i in 0 until adapters.length()) {
                            adaptersList.add(adapters.getString(i))
                        }
                    }
                    val adUuidRegexList: JSONArray? = json.optJSONArray("ad_uuid_regex_list")
                    val adUuidRegexListDetails = mutableListOf<RefStringConfigAdNetworksDetails>()
                    if (adUuidRegexList != null) {
                        for (i in 0 until adUuidRegexList.length()) {
                            adUuidRegexListDetails.add(
                                RefStringConfigAdNetworksDetails(
                                    adUuidRegexList.getJSONObject(
                                        i
                                    )
                                )
                            )
                        }
                    }

                    // Absent or non-object keys are still passed on as null. These fields
                    // therefore get a details object built from null rather than staying null.
                    val adData = RefJsonConfigAdNetworksDetails(json.optJSONObject("ad_data"))
                    val pData = RefGenericConfigAdNetworksDetails(json.optJSONObject("p_data"))
                    val adUuid = RefGenericConfigAdNetworksDetails(json.optJSONObject("ad_uuid"))
                    val pUuid = RefGenericConfigAdNetworksDetails(json.optJSONObject("p_uuid"))
                    val webView = RefGenericConfigAdNetworksDetails(json.optJSONObject("wv"))
                    val adDialog = RefGenericConfigAdNetworksDetails(json.optJSONObject("a_dialog"))
                    // Unlike the other fields, the poller details come from a factory method
                    // rather than a constructor.
                    val pollerConfig =
                        RefDynamicPollerConfigAdNetworksDetails.fromJSONObject(json.optJSONObject("adpc"))
                    val errorCloseDialog =
                        RefGenericConfigAdNetworksDetails(json.optJSONObject("e_c_dialog"))

                    return AdNetworksConfig().apply {
                        this.adapters = adaptersList
                        this.adUuidRegexList = adUuidRegexListDetails
                        this.adData = adData
                        this.pData = pData
                        this.adUuid = adUuid
                        this.pUuid = pUuid
                        this.webView = webView
                        this.adDialog = adDialog
                        this.pollerConfig = pollerConfig
                        this.errorCloseDialog = errorCloseDialog
                    }
                } catch (e: JSONException) {
                    return null
                }
            }
            return null
        }
    }

}
