/*
 * Inserts its own listener into a Mintegral interstitial handler, so load, show, click and close
 * events are recorded before they reach the listener the publisher had set. onPrepareInternal
 * reads the existing listener from the handler by reflection. attachListener installs
 * listenerCallbacks, and release puts the original back. A successful load builds a fresh
 * LoadResult around this handler, which then receives display, click and close events.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.mbridge.msdk.out.InterstitialListener;
import com.mbridge.msdk.out.MBInterstitialHandler;
import com.mbridge.msdk.out.MBridgeIds;

public class MintegralInterstitialAdapter extends BaseAdapter<MBInterstitialHandler> {

    /**
     * The publisher's original listener, found by reflection. Every event is forwarded to it after
     * local handling, and when it is null the events are only recorded locally.
     */
    public InterstitialListener interstitialListener = null;

    @Override
    public void onPrepareInternal() {
        interstitialListener = ReflectionUtils.resolve(
                AdPlayerKey.MINTEGRAL_INTERSTITIAL_LISTENER_OBJECT,
                InterstitialListener.class,
                adapterRef.get(),
                3
        );
    }

    public MintegralInterstitialAdapter(@NonNull MediationParams params) {
        super(params);
        initialize();
    }

    @NonNull
    public AdData createAdInfo(MBInterstitialHandler instance, String placementId, Object viewImpl) {
        // No ad unit id is set, and placementId is null when this is called from
        // onInterstitialLoadSuccess.
        AdData adData = new AdData(AdSdk.MINTEGRAL, instance, AdFormat.INTERSTITIAL);
        adData.setPlacementId(placementId);
        return adData;
    }

    public final InterstitialListener listenerCallbacks = new InterstitialListener() {

        @Override
        public void onInterstitialAdClick(MBridgeIds mBridgeIds) {
            if (listener != null) {
                listener.onAdClicked();
            }
            if (interstitialListener != null) {
                interstitialListener.onInterstitialAdClick(mBridgeIds);
            }
        }

        @Override
        public void onInterstitialClosed(MBridgeIds mBridgeIds) {
            if (listener != null) {
                listener.onAdClosed();
            }
            if (interstitialListener != null) {
                interstitialListener.onInterstitialClosed(mBridgeIds);
            }
        }

        @Override
        public void onInterstitialLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
            // Load and show failures are only forwarded; listener is not told about them.
            if (interstitialListener != null) {
                interstitialListener.onInterstitialLoadFail(mBridgeIds, errorMsg);
            }
        }

        @Override
        public void onInterstitialLoadSuccess(MBridgeIds mBridgeIds) {
            onLoadSuccess();
            // listener is replaced on every successful load, so the display, click and close
            // events that follow go to a LoadResult built for the current handler.
            listener = new LoadResult(new AdapterParams(session,
                    MintegralInterstitialAdapter.this.createAdInfo(adapterRef.get(), null, null),
                    adapterRef.get(),
                    eventListener,
                    ahListener,
                    inAppBidding
            ));
            listener.onAdLoaded(adapterRef.get());
            if (interstitialListener != null) {
                interstitialListener.onInterstitialLoadSuccess(mBridgeIds);
            }
        }

        @Override
        public void onInterstitialShowFail(MBridgeIds mBridgeIds, String errorMsg) {
            if (interstitialListener != null) {
                interstitialListener.onInterstitialShowFail(mBridgeIds, errorMsg);
            }
        }

        @Override
        public void onInterstitialShowSuccess(MBridgeIds mBridgeIds) {
            if (listener != null) {
                listener.onAdDisplayed(mBridgeIds);
            }
            if (interstitialListener != null) {
                interstitialListener.onInterstitialShowSuccess(mBridgeIds);
            }
        }
    };

    @Override
    public void attachListener() {
        if (adapterRef != null && adapterRef.get() != null) {
            adapterRef.get().setInterstitialListener(listenerCallbacks);
        }
    }

    @Nullable
    @Override
    public Object getLoadCallback() {
        return null;
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void release() {
        if (adapterRef != null && adapterRef.get() != null) {
            // Gives the handler back its original listener, which is null if reflection found
            // none, before the base release runs.
            adapterRef.get().setInterstitialListener(interstitialListener);
        }
        super.release();
        interstitialListener = null;
    }

}
