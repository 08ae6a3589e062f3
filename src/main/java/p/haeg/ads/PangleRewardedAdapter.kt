/*
 * Builds the Pangle rewarded adapter on BaseAdapter2. The companion assembles its request config
 * and a JSON media-player descriptor, because these are passed to the superclass constructor
 * before any instance exists. Init loads the Pangle rewarded config from AdapterRegistry and binds
 * the adapter. onLoad reloads the config, and setMediatorData and bindAdView read it to build
 * mediator data and register placements, while attachActivity signals that player data is ready.
 */
package p.haeg.ads

import android.app.Activity
import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

internal class PangleRewardedAdapter(adNetworkParams: AdapterParams) : BaseAdapter2(
    adNetworkParams,
    buildConfig(adNetworkParams),
    useProxiedAdEventListener = false
) {

    companion object {
        /**
         * Called while the superclass constructor arguments are evaluated, so it may use only the
         * given params and shared registries.
         */
        fun buildConfig(adNetworkParams: AdapterParams): AppLovinAdRequest {
            return AppLovinAdRequest(
                AppLovinAdParams(
                    eventListener = adNetworkParams.eventListener,
                    logger = adNetworkParams.logger,
                    adNetwork = AdSdk.PANGLE,
                    placementHandler = PlacementRegistry.instance.getPlacements(),
                    adFormat = AdFormat.REWARDED,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                    playerConfigWrapper = buildPlayerConfig(adNetworkParams)
                )
            )
        }

        fun buildPlayerConfig(adNetworkParams: AdapterParams): AdDescriptorWrapper {
            return AdDescriptorWrapper(
                AdDescriptor(
                    adNetwork = AdSdk.PANGLE,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.JSON,
                    logger = adNetworkParams.logger,
                    adDataKey = AdPlayerKey.PANGLE_JSON_REWARDED_MEDIA_PLAYER,
                    scope = Dispatchers.Default,
                    dispatcher = Dispatchers.Main,
                    mainView = null,
                    configOwner = PlayerConfigOwner.AD
                )
            )
        }
    }

    /**
     * Set by loadRewardedConfig; null when the registry holds none, and the cast there throws when
     * it returns another type.
     */
    private var rewardedConfig: PangleRewardedConfig? = null

    init {
        // Loaded first, so the config is already set when bindAdapter runs.
        loadRewardedConfig()
        bindAdapter(adNetworkParams.activity, adNetworkParams.mediatorExtraData, null)
    }

    override fun setMediatorData(adView: Any?, mediatorExtraData: AdData?) {
        // Null extra data leaves adData as it was.
        mediatorExtraData ?: return
        // adData becomes null when no rewarded config is loaded.
        adData = rewardedConfig?.let { config ->
            RewardedMediatorData(
                mediatorExtraData = mediatorExtraData,
                adFormatType = AdFormatType.REWARDED_AD_JSON,
                adFormat = AdFormat.REWARDED,
                jsonPlayerSource = PangleJsonSource(
                    config,
                    AdPlayerKey.PANGLE_JSON_REWARDED_DATA,
                    AdPlayerKey.PANGLE_JSON_REWARDED_ALTERNATIVE_DATA,
                    AdFormat.REWARDED
                ),
                placements = adRequest?.params?.getPlacements(),
                eventListener = eventListener,
            )
        }
    }

    override fun onLoad() {
        super.onLoad()
        // Runs after the base load, so each load picks up the registry's current config.
        loadRewardedConfig()
    }

    override fun getJson(data: Any): JSONObject? {
        // Ignores data and returns the wrapper's payload only if it is a JSONObject, otherwise
        // null.
        return adData.getWrapper()?.data as? JSONObject
    }

    override fun transformView(view: Any?): Any? = view

    override fun bindAdView(view: Any?, adContent: String?): Any? {
        PlacementBinder.bind(
            view,
            rewardedConfig?.details?.jsonMD
        ) { placements -> if (placements != null) placementHandler.register(placements) }
        return view
    }

    override fun onAdViewReady(view: Any?) {
        attachView(view)
    }

    override fun attachActivity(activity: Activity?) {
        super.attachActivity(activity)
        // The ready event needs an activity, but the placement below is registered even when
        // activity is null.
        activity?.let {
            eventListener.onEvent(AdEventType.ON_AD_PLAYER_DATA_READY, activity)
        }
        placementHandler.register(PlacementFactory.create(activity))
    }

    private fun loadRewardedConfig() {
        rewardedConfig =
            AdapterRegistry.getInstance()
                .getConfig(AdSdk.PANGLE, AdFormat.REWARDED) as PangleRewardedConfig?

    }
}
