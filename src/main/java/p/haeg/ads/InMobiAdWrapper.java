/*
 * Holds creative data pulled from an InMobi ad object so callers can read its data type, VAST tag,
 * publisher content, creative id and impression id. loadData first asks DataExtractor for a JSON
 * description of the ad, using the keys in config. When that yields nothing, it falls back to
 * reflective getters on an interstitial's inner ad model. The JSON path fills every field,
 * searching several nested places for a VAST tag and preferring creative ids from OMSDK macros.
 * clearData empties the fields so a later loadData extracts again.
 */
package p.haeg.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdDataType;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.InMobiNative;
import com.inmobi.media.ads.network.common.model.Ad;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class InMobiAdWrapper extends AdHolder<Object> {

    public final AdConfig config;
    public final AdSdk sdkName;
    public final AdFormat adFormat;
    public final AdPlayerKey playerKey;

    /**
     * A non-null metaInfo marks the data as loaded, and loadData skips extraction until clearData
     * resets it.
     */
    public JSONObject metaInfo;
    public String vastTag;
    public String pubContent;
    public String creativeId;
    public String impressionId;

    /**
     * Stays UNKNOWN when only the reflective fallback ran, because that path sets neither type
     * field.
     */
    public AdDataType adDataType = AdDataType.UNKNOWN;
    public AdFormatType nativeAdType = null;

    public InMobiAdWrapper(AdConfig config, AdSdk sdkName, AdFormat adFormat, AdPlayerKey playerKey) {
        this.config = config;
        this.sdkName = sdkName;
        this.adFormat = adFormat;
        this.playerKey = playerKey;
    }

    @Override
    public void loadData(@NonNull WeakReference<Object> adReference) {
        // Extraction runs only while metaInfo is null and a JSON config exists; with no config or
        // jsonConfig, nothing is set.
        if (metaInfo == null && config != null && config.getJsonConfig() != null) {
            metaInfo = DataExtractor.extract(playerKey, adReference.get(), config.getJsonConfig().getMe(), config.getJsonConfig().getKeys(), config.getJsonConfig().getActualMd(sdkName, adFormat));
            if (metaInfo == null) {
                // The fallback fills only creativeId and pubContent. metaInfo stays null, so a
                // later loadData call tries extraction again.
                loadInterstitialData(adReference);
                return;
            }
            // The class check comes first, so instanceof against InMobiNative is only evaluated
            // when that class can be loaded.
            if (MainThread.isClassAvailable("com.inmobi.ads.InMobiNative") && adReference.get() instanceof InMobiNative) {
                adDataType = AdDataType.JSON;
                // Only banner and native formats get the native ad type; other formats keep it
                // null even for an InMobiNative.
                if (adFormat == AdFormat.BANNER || adFormat == AdFormat.NATIVE) {
                    nativeAdType = AdFormatType.NATIVE_AD;
                }
            } else {
                // Anything that is not an InMobiNative, including every ad when that class is
                // absent, is treated as MRAID.
                adDataType = AdDataType.MRAID;
            }
            vastTag = extractAssetVastTag(metaInfo);
            pubContent = metaInfo.optString("pubContent");
            JSONObject metaInfoObject = this.metaInfo.optJSONObject("metaInfo");
            // The plain creativeId is stored first, then replaced by an OMSDK macro value when one
            // is present.
            parseOmsdkCreativeId(metaInfoObject, this.metaInfo.optString("creativeId"));
            impressionId = this.metaInfo.optString("impressionId");
        }
    }

    public final void loadInterstitialData(WeakReference<Object> adReference) {
        if (MainThread.isClassAvailable("com.inmobi.ads.InMobiInterstitial") &&
                MainThread.isClassAvailable("com.inmobi.media.ads.network.common.model.Ad") &&
                adReference.get() instanceof InMobiInterstitial) {
            try {
                // Resolves the inner ad model from the interstitial's mAdManager using the
                // reflection config. The getters below are then looked up by name on that object's
                // runtime class.
                Object ad = ReflectionUtils.resolve(AdPlayerKey.INMOBI_DATA_OBJECT, Ad.class, ((InMobiInterstitial) (adReference.get())).mAdManager, config.getReflectionConfig().getMd());
                if (ad != null) {
                    // CREATIVE_ID
                    Method getCreativeIdMethod = ad.getClass().getMethod("getCreativeId");
                    Object creativeIdObjectValue = getCreativeIdMethod.invoke(ad);
                    if (creativeIdObjectValue instanceof String) {
                        creativeId = (String) creativeIdObjectValue;
                    }

                    // PUB_CONTENT
                    Method getPubContentMethod = ad.getClass().getMethod("getPubContent");
                    Object pubContentObjectValue = getPubContentMethod.invoke(ad);
                    if (pubContentObjectValue != null) {
                        pubContent = pubContentObjectValue.toString();
                    }
                }
            } catch (Throwable th) {
                // Any reflection failure, including a missing method, is logged, and fields
                // already set stay in place.
                ErrorLogger.log(th);
            }
        }
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void clearData() {
        // Clearing metaInfo is what lets the next loadData extract again; adDataType and
        // nativeAdType are kept.
        metaInfo = null;
        impressionId = null;
        creativeId = null;
        pubContent = null;
        vastTag = null;
    }

    // Vast extraction
    public final String extractVastTag(JSONObject impressionNode) {
        if (impressionNode == null) return null;
        JSONObject mediaNode = impressionNode.optJSONObject("media");
        if (mediaNode != null) {
            JSONObject videoNode = mediaNode.optJSONObject("video");
            if (videoNode != null) {
                // A blank or whitespace-only tag counts as absent, so the caller moves on to the
                // next location.
                String vastTag = videoNode.optString("vastTag", null);
                if (vastTag != null && !vastTag.trim().isEmpty()) {
                    return vastTag;
                }
            }
        }
        return null;
    }

    /**
     * Tries three places in order and returns the first non-blank value, or null if none has one.
     * Example: a pubContent.rootContainer of {assetValue:[{assetValue:["x"]}]} yields "x",
     * returned as-is without checking that it is VAST.
     */
    public String extractAssetVastTag(JSONObject adV2Object) {
        if (adV2Object == null) {
            return null;
        }

        // Try assetsObject.media.video.vastTag
        JSONObject assetsObject = adV2Object.optJSONObject("assetsObject");
        String vast = extractVastTag(assetsObject);
        if (vast != null) {
            return vast;
        }

        // Try pubContent.assetsObject.media.video.vastTag
        JSONObject pubContent = adV2Object.optJSONObject("pubContent");
        if (pubContent != null) {
            vast = extractVastTag(pubContent.optJSONObject("assetsObject"));
            if (vast != null) {
                return vast;
            }

            // Try pubContent.rootContainer.assetValue[0].assetValue[0]
            JSONObject rootContainer = pubContent.optJSONObject("rootContainer");
            if (rootContainer != null) {
                JSONArray assetValueArray = rootContainer.optJSONArray("assetValue");
                if (assetValueArray != null && assetValueArray.length() > 0) {
                    JSONObject assetValue0 = assetValueArray.optJSONObject(0);
                    if (assetValue0 != null) {
                        JSONArray innerAssetValue = assetValue0.optJSONArray("assetValue");
                        if (innerAssetValue != null && innerAssetValue.length() > 0) {
                            String jsonString = innerAssetValue.optString(0, null);
                            if (jsonString != null && !jsonString.trim().isEmpty()) {
                                return jsonString;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public final void parseOmsdkCreativeId(@Nullable JSONObject metaInfoJsonObject, @Nullable String creativeId) {
        this.creativeId = creativeId;

        if (metaInfoJsonObject != null) {
            JSONObject omsdkInfoJsonObject = metaInfoJsonObject.optJSONObject("omsdkInfo");
            if (omsdkInfoJsonObject != null) {
                JSONObject macrosJsonObject = omsdkInfoJsonObject.optJSONObject("macros");
                if (macrosJsonObject != null) {
                    // The #CREATIVE_ID macro wins over $CREATIVE_ID. When both are empty or
                    // missing, the creativeId argument stays.
                    String creativeIdHashTag = macrosJsonObject.optString("#CREATIVE_ID");
                    if (!TextUtils.isEmpty(creativeIdHashTag)) {
                        this.creativeId = creativeIdHashTag;
                        return;
                    }
                    String creativeIdDollarTag = macrosJsonObject.optString("$CREATIVE_ID");
                    if (!TextUtils.isEmpty(creativeIdDollarTag)) {
                        this.creativeId = creativeIdDollarTag;
                    }
                }
            }
        }
    }

    @Override
    @NonNull
    public AdDataType getAdDataType() {
        return this.adDataType;
    }

    @Override
    @Nullable
    public AdFormatType getNativeAdType() {
        return this.nativeAdType;
    }

    @Override
    @Nullable
    public String getVastTag() {
        return this.vastTag;
    }

    @Override
    @Nullable
    public String getPubContent() {
        // Each call sanitizes and stores the result back, so the field holds the sanitized text
        // after the first read.
        this.pubContent = TextSanitizer.INSTANCE.sanitize(this.pubContent);
        return this.pubContent;
    }

    @Override
    @Nullable
    public String getCreativeId() {
        return this.creativeId;
    }

    @Override
    @Nullable
    public String getImpressionId() {
        return this.impressionId;
    }

    @Override
    public Object getData() {
        // Returns the JSON metadata, which is null after clearData or when only the reflective
        // fallback ran.
        return metaInfo;
    }

}
