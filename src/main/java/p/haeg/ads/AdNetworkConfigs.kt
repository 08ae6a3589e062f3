/*
 * Reads one ad format's network settings from a JSON block. The constructor narrows the input to
 * the sub-object keyed by the format name, then parses each named section: web view, dialogs,
 * events, ad object and prebid. Getters return whatever the last parse stored. Calling a parse
 * method again rebuilds that section from the same configJson.
 */
package p.haeg.ads

import com.appharbr.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.appharbr.sdk.engine.adformat.AdDataType
import org.json.JSONObject

open class AdNetworkConfigs(json: JSONObject?, adFormat: String?) :
    AdConfigBase(json, adFormat), AdConfigProvider {

    private var dialogConfig: RefGenericConfigAdNetworksDetails? = null
    private var acDialogConfig: RefGenericConfigAdNetworksDetails? = null
    private var eventConfig: RefGenericConfigAdNetworksDetails? = null
    private var adObjConfig: RefGenericConfigAdNetworksDetails? = null
    /**
     * Starts as an empty object, so a null json or a missing format key leaves every section
     * parsed from nothing; a format key whose value is not an object makes this null.
     */
    private var configJson: JSONObject? = JSONObject()
    private var webViewConfig: RefGenericConfigAdNetworksDetails = RefGenericConfigAdNetworksDetails()
    /**
     * This default remains whenever prebid_cfg cannot be turned into a config.
     */
    private var prebidConfig: AdNetworksConfig = AdNetworksConfig()

    fun parseAllConfigs() {
        parseWebViewConfig()
        parseDialogConfig()
        parseAcDialogConfig()
        parseEventConfig()
        parseAdObjConfig()
        parsePrebidConfig()
    }

    /**
     * No player configuration is resolved at this level; the result is always null.
     */
    override fun resolvePlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner
    ): Void? = null

    override fun getPrebidConfig(): AdNetworksConfig {
        return prebidConfig
    }

    fun parsePrebidConfig() {
        // A null from fromJSONObject keeps the previous value instead of clearing it.
        prebidConfig = AdNetworksConfig.fromJSONObject(configJson?.optJSONObject("prebid_cfg"))
            ?: prebidConfig
    }

    fun getAcDialogConfig(): RefGenericConfigAdNetworksDetails? {
        return acDialogConfig
    }

    fun getAdObjConfig(): RefGenericConfigAdNetworksDetails? {
        return adObjConfig
    }

    fun getDialogConfig(): RefGenericConfigAdNetworksDetails? {
        return dialogConfig
    }

    fun getEventConfig(): RefGenericConfigAdNetworksDetails? {
        return eventConfig
    }

    fun getWebViewConfig(): RefGenericConfigAdNetworksDetails {
        return webViewConfig
    }

    /**
     * This block comes after the field initializers, so the defaults above exist before parsing
     * reads or overwrites them.
     */
    init {
        if (json != null) {
            if (json.has(adFormat)) {
                configJson = json.optJSONObject(adFormat)
            }
        }
        parseAllConfigs()
    }

    fun parseAdObjConfig() {
        // A details object is always created, even when the key is absent, so after construction
        // these nullable getters return non-null values.
        adObjConfig =
            RefGenericConfigAdNetworksDetails(configJson?.optJSONObject("ad_obj"))
    }

    fun parseDialogConfig() {
        dialogConfig =
            RefGenericConfigAdNetworksDetails(configJson?.optJSONObject("a_dialog"))
    }

    fun parseAcDialogConfig() {
        acDialogConfig = RefGenericConfigAdNetworksDetails(configJson?.optJSONObject("ac_dialog"))
    }

    fun parseEventConfig() {
        eventConfig = RefGenericConfigAdNetworksDetails(configJson?.optJSONObject("event"))
    }

    fun parseWebViewConfig() {
        webViewConfig = RefGenericConfigAdNetworksDetails(configJson?.optJSONObject("wv"))
    }
}
