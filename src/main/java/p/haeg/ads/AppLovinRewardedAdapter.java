/*
 * Adapts AppLovin rewarded ads, delivered as JSON, to the verification engine. The constructor
 * builds a request carrying a player config, creates a tracker for the request's network, reads
 * the rewarded config from the registry and then calls setup. When an ad arrives, storeAdRef keeps
 * it weakly, and onAdReceived starts an AppLovinAdSession on that reference before processing the
 * response. On display, a player event is recorded and the activity is searched for a player view.
 * If none is found, the search falls back to a MediaPlayer field of the AppLovin video view.
 * dispose stops the session and drops the reference.
 */
package p.haeg.ads;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdDataType;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AppLovinRewardedAdapter extends BaseAdapter2 {

    public WeakReference<Object> adRef;
    public AppLovinAdSession adSession;
    public AppLovinRewardedAd rewardedConfig;
    public final AppLovinAdTracker adTracker;

    public AppLovinRewardedAdapter(@NonNull AdapterParams adapterParams) {
        // buildAdRequest is static because it must run before the superclass constructor, when no
        // instance fields exist yet.
        super(adapterParams, buildAdRequest(adapterParams), false);
        adTracker = new AppLovinAdTracker(adapterParams.getRequestInfo().getNetwork());
        // Reads the config that attachPlayerView and startTracking later depend on.
        loadRewardedConfig();
        setup(adapterParams.getAdObject(),adapterParams.getRequestInfo(), null);
    }

    public static AdDescriptor buildAppLovinAdDescriptor(AdapterParams adapterParams) {
        // A JSON descriptor whose player key and its string name are both UNKNOWN.
        return new AdDescriptor(AdSdk.APPLOVIN, AdFormat.REWARDED, AdDataType.JSON, adapterParams.getScope(),
                AdPlayerKey.UNKNOWN, ad.g0_2.a(), ad.g0_2.c(),
                AdPlayerKey.UNKNOWN.toString(), PlayerConfigOwner.AD, null);
    }

    public static AppLovinAdRequest buildAdRequest(AdapterParams adapterParams) {
        return new AppLovinAdRequest(
                new AppLovinAdParams(adapterParams.getContext(), adapterParams.getScope(), AdSdk.APPLOVIN, AppLovinConfig.INSTANCE.getVersion(),
                        AdFormat.REWARDED, adapterParams.getRequestInfo().getNetwork(), adapterParams.getRequestInfo().getPlacement(),
                        buildPlayerConfig(adapterParams), null)
        );
    }

    @Override
    public void onAdDataReady(Object adObject, AdData adData) {
        AdWrapper adRequest = getAdapterParams().getAdWrapper();

        // Without an ad wrapper in the params, no AppLovinAdData is made and adWrapper keeps its
        // earlier value.
        if (adRequest == null) {
            return;
        }

        adWrapper = new AppLovinAdData(adObject, getAppDataKeys(), adData, AdFormatType.REWARDED_AD_JSON, (AppLovinAdWrapper) adRequest, getEventBus());
    }

    @Override
    public void onAdDisplayed(@Nullable Activity activity) {
        super.onAdDisplayed(activity);
        attachPlayerView(activity);
    }

    @Override
    @Nullable
    public Object resolveAdObject(@Nullable Object activity) {
        return null;
    }

    @Override
    @Nullable
    public Object storeAdRef(@Nullable Object adObject, @Nullable String mYokPlayer) {
        // Replaces any earlier reference; onAdReceived relies on this having run first.
        adRef = new WeakReference<>(adObject);

        return adObject;
    }

    @Override
    public void onAdReceived(@Nullable Object adResponse) {
        // If adWrapper is null the resulting exception is logged and adSession keeps its earlier
        // value, while processAd still runs.
        startAdSession(adRef);

        processAd(adResponse);
    }

    public final void startAdSession(WeakReference<Object> adObjectRef) {
        try {
            adSession = new AppLovinAdSession(getEventBus(), adObjectRef, AdFormat.REWARDED, AdPlayerKey.APPLOVIN_REWARDED_OBJECT, (AdHolder) adWrapper.getWrappedAd());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        stopAdSession();
        if (adRef != null) {
            adRef.clear();
            adRef = null;
        }
    }

    public static AdPlayerConfig buildPlayerConfig(AdapterParams adapterParams) {
        AdPlayerFactory.Settings.Tracks tracks = new AdPlayerFactory.Settings.Tracks(
                AdPlayerKey.APPLOVIN_REWARDED_JSON_MEDIA_PLAYER, AdPlayerKey.APPLOVIN_REWARDED_JSON_AUDIO_TRACK);
        return new AdPlayerFactory(buildAppLovinAdDescriptor(adapterParams), tracks);
    }

    @Override
    @Nullable
    public JSONObject getJsonAdData(@NonNull Object adObject) {
        AdWrapper ad = adWrapper.getWrappedAd();

        if (ad == null) {
            return null;
        }

        // Gives back the wrapped ad's data as a JSONObject, or null when either the wrapped ad or
        // its data is missing.
        Object jsonObject = ad.getData();

        if (jsonObject != null) {
            return (JSONObject) jsonObject;
        }

        return null;
    }

    public final void trackPlayerEvent(Object playerView) {
        // The event carries the JSON detection config only when a rewarded config exists, and a
        // view-tracker snapshot only when a tracker exists.
        getPlayerEventTracker().record(new AdEventPayload(
                getAdapterParams().getScope(),
                AdPlayerKey.APPLOVIN_REWARDED_JSON_WEBVIEW,
                playerView,
                rewardedConfig != null ? rewardedConfig.getDetectionConfig().getJsonMD() : null,
                mediationInfo,
                AppLovinRewardedAdapter.class,
                "onAdDisplayed",
                viewTracker != null ? viewTracker.getSnapshot() : null,
                null)
        );
    }

    public final void attachPlayerView(Activity activity) {
        trackPlayerEvent(activity);
        // Looks for a view whose package matches one of the JSON player config's keys; a match is
        // dispatched and the search ends. Without a rewarded config only the fallback below runs.
        View foundView = rewardedConfig != null ? ViewFinder.findViewByPackages(activity, rewardedConfig.getPlayerConfig(AdDataType.JSON).getPlayerViewPackageKeys().
                toArray(new String[0])) : null;

        if (foundView != null) {
            getEventBus().dispatchEvent(AdEventType.ON_AD_PLAYER_DATA_READY, foundView);
            return;
        }

        // Falls back to the media player held by the AppLovin video view
        String[] videoViewClassNames = new String[]{"com.applovin.impl.adview.AppLovinVideoView"};
        // Takes the first MediaPlayer-typed field (index 0) of the found video view; if neither
        // lookup finds anything, no event is sent.
        Object foundPlayer = ReflectionUtils.getFieldOfType(MediaPlayer.class, ViewFinder.findViewByClassNames(activity, videoViewClassNames), 0);

        if (foundPlayer != null) {
            getEventBus().dispatchEvent(AdEventType.ON_AD_PLAYER_DATA_READY, foundPlayer);
        }
    }

    @Override
    public void startTracking() {
        if (rewardedConfig != null) {
            // Tracking starts only when both the rewarded config and its tracking config are
            // present.
            if (rewardedConfig.getTrackingConfig() != null) {
                adTracker.track(rewardedConfig.getTrackingConfig(), getAdapterParams().getRequestInfo());
            }
        }
    }

    public final void stopAdSession() {
        if (adSession != null) {
            this.adSession.stop();
            // Nulled after stopping, so a repeated dispose does not stop the session twice.
            this.adSession = null;
        }
    }

    public final void loadRewardedConfig() {
        rewardedConfig = (AppLovinRewardedAd) AdapterRegistry.getInstance().getConfig(AdSdk.APPLOVIN, AdFormat.REWARDED);
    }

}
