/*
 * Wraps a rewarded ad for the verification engine and answers its questions about that ad from two
 * sources. Unit id, placement, mediation SDK and view info come from adData. Response id, format
 * type, network ad id and the wrapped ad come from adHolder. The ad object is held only weakly,
 * and loading or registering attaches it to the holder. release clears both the holder's ad and
 * adData, so the session should not be queried after it.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.List;

public class RewardedAdSession extends AdWrapperBase implements AdObjectHolder {

    public final AdData adData;
    public final AdHolder<Object> adHolder;
    public final boolean forceReady;

    public RewardedAdSession(Object object, @Nullable List<String> appDataKeys, AdData adData, @Nullable AdEventListener eventHandler, AdHolder<Object> adHolder, boolean forceReady ) {
        super(appDataKeys, eventHandler);
        // The ad is held weakly so this session never keeps it alive; onAdLoaded later attaches
        // this same reference to adHolder.
        setAdReference(new WeakReference<>(object));
        this.adData = adData;
        this.adHolder = adHolder;
        this.forceReady = forceReady;
    }

    @Nullable
    @Override
    public String getAdMarkup() {
        return null;
    }

    @Override
    public boolean isIronSourceMediated() {
        // True for IronSource or LevelPlay mediation as reported by adData, and always true when
        // forceReady was passed, whatever the SDK.
        return getAdSdkType() == AdSdk.IRONSOURCE || getAdSdkType() == AdSdk.LEVELPLAY || forceReady;
    }

    @NonNull
    @Override
    public AdSdk getSdkVendor() {
        // The vendor is fixed to UNITY and does not follow getAdSdkType.
        return AdSdk.UNITY;
    }


    @Override
    public void clearAd() {
        adHolder.clear();
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adData.getUnitId();
    }

    @Nullable
    @Override
    public String getAdResponseId() {
        if(adHolder != null){
            return adHolder.getResponseId();
        }
        return null;
    }

    @Nullable
    @Override
    public AdWrapper<?> getWrappedAd() {
        return adHolder;
    }

    @Nullable
    @Override
    public AdFormatType getAdFormatType() {
        if(adHolder != null){
            return adHolder.getFormatType();
        }
        // With no holder the format falls back to REWARDED_AD_JSON.
        return AdFormatType.REWARDED_AD_JSON;
    }

    @Nullable
    @Override
    public String getNetworkAdId() {
        // The holder derives the id from the ad currently tracked by the base wrapper.
        return adHolder.resolveAdId(getTrackedAd());
    }

    @Nullable
    @Override
    public String getPlacement() {
        return null;
    }

    @Override
    public void onAdLoaded(@Nullable Object o) {
        // The argument is ignored; the weak reference set in the constructor is what gets
        // attached, and nothing happens when it is absent.
        var reference = getAdReference();

        if(reference != null){
            adHolder.attachAd(reference);
        }
    }

    @Nullable
    @Override
    public String getSecondaryId() {
        return adData.getPlacementId();
    }

    @NonNull
    @Override
    public AdViewInfo getAdFormatInfo() {
        return adData.getViewInfo(AdFormat.REWARDED);
    }

    @NonNull
    @Override
    public AdSdk getAdSdkType() {
        return adData.getMediationSdk();
    }

    @NonNull
    @Override
    public String registerAd(@Nullable Object ad ) {
        // The ad is attached through a fresh weak reference, and the returned id is whatever the
        // holder reports after attaching.
        adHolder.attachAd(new WeakReference<>(ad));
        return adHolder.getAdId();
    }

    @Override
    public void release(){
        // The base release runs first, then the holder's ad and the ad data are cleared.
        super.release();
        adHolder.releaseAd();
        adData.clearData();
    }


}
