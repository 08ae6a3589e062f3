/*
 * Wraps a GAM rewarded ad load so that load and full-screen events pass through this class before
 * they reach the publisher's callbacks. The ad is given loadCallbackListener. On success, it picks
 * the first error-free adapter class name and reports the ad data on a background executor. Back
 * on the main thread, it forwards onAdLoaded, binds paid events and swaps the ad's own full-screen
 * callback for fullScreenListener. fullScreenListener forwards clicks, impressions, shows and
 * dismissals to both adListener and the saved publisher callback. clearAd puts the saved callback
 * back and drops all references.
 */
package p.haeg.ads;

import kotlin.Unit;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class RewardedAdWrapper extends AdLoaderBase<AHGamRewardedAd> {

	/**
	 * The publisher's load callback, taken from the params; clearAd nulls it.
	 */
	public RewardedAdLoadCallback loadCallback;
	public RewardedAdapter rewardedAdapter;
	/**
	 * The publisher's own full-screen callback, read from the ad after a load, so that
	 * fullScreenListener can forward to it.
	 */
	public FullScreenContentCallback fullScreenCallback;

	/**
	 * Reset to false on each new load and in clearAd, so a real dismissal and a blocking-triggered
	 * dismissal together close the ad only once.
	 */
	public final AtomicBoolean closeNotified = new AtomicBoolean(false);

	/**
	 * Holds the paid-event binding made after a load; releasePaidEvent releases it and nulls it,
	 * so a second call does nothing.
	 */
	public MediationSession paidEventHolder = null;
	public BlockListener blockListener;

	/**
	 * Only this constructor keeps a blockListener; with the other one, onAdBlocked forwards
	 * nowhere.
	 */
	public RewardedAdWrapper(@NonNull MediationParams param, BlockListener blockListener) {
		super(param);
		this.blockListener = blockListener;
		initialize(param);
	}

	public RewardedAdWrapper(@NonNull MediationParams param) {
		super(param);
		initialize(param);
	}

	public final void releasePaidEvent() {
		if (paidEventHolder != null) {
			paidEventHolder.release();
			paidEventHolder = null;
		}
	}

	/**
	 * Called at construction and after every resetState, so that updateAdapterState uses a freshly
	 * looked-up adapter.
	 */
	public final void loadRewardedAdapter() {
		rewardedAdapter = (RewardedAdapter) AdapterRegistry.getInstance().getAdapter(AdSdk.GAM, AdFormat.REWARDED);
	}

	public final void initialize(MediationParams params) {
		loadRewardedAdapter();
		// The cast fails with ClassCastException if the params carry a callback of any other type.
		loadCallback = (RewardedAdLoadCallback) params.getLoadCallback();
		setUp();
	}

	@Override
	public void resetState() {
		super.resetState();
		loadRewardedAdapter();
	}

	/**
	 * Exposes the wrapping callback rather than the publisher's loadCallback; getAdContent returns
	 * the same object.
	 */
	@Nullable
	@Override
	public Object getAdListener() {
		return loadCallbackListener;
	}

	@Override
	public void registerBlockListener() {
		// The flag value is never used, because onBlockingChanged always runs the dismiss path.
		eventRegistrations.add(new EventRegistration(AdEventType.ON_AD_BLOCKING_ON_DISPLAY, isBlocking -> onBlockingChanged((Boolean) isBlocking)));
	}

	@Nullable
	@Override
	public Object getAdContent() {
		return getAdListener();
	}

	/**
	 * Only instance's ad is used; failReason and notVerifyReason are ignored. adUnitId keeps its
	 * previous value when the ad is null.
	 */
	@NonNull
	@Override
	public AdData createAdInfo(AHGamRewardedAd instance, String failReason, Object notVerifyReason) {
		RewardedAd ad = instance.getGamRewardedAd();
		if (ad != null) {
			adUnitId = ad.getAdUnitId();
		}
		return new AdData(
				AdSdk.GAM,
				ad,
				AdFormat.REWARDED,
				adUnitId
		);
	}

	@Override
	public void onAdReady(@Nullable Object loadedAd) {
		// Cleared first, so the newly loaded ad can be closed once even if the previous ad was
		// already dismissed.
		closeNotified.set(false);
		adSession.onAdReceived();
		if (loadedAd == null) return;

		RewardedAd rewardedAd = (RewardedAd) loadedAd;
		DirectMediationAdNotVerifyReason notVerifyReason = AdSettings.INSTANCE.getNotVerifyReason();

		// Full processing needs a live wrapped object and no not-verify reason. Otherwise the
		// publisher is told directly on the main thread and, if a reason is set, the ad is
		// reported as not verified.
		if (adRef != null && adRef.get() != null && notVerifyReason == null) {
			if (adSession != null) {
				adSession.setActive(true);
			}
			adRef.get().setRewardedAd(rewardedAd);
			String adapterName = null;
			// Takes the first response with no error and a non-empty class name; for example,
			// responses [errored X, ok Y, ok Z] give Y. Any exception while reading them is logged
			// and counts as no match.
			try {
				for (AdapterResponseInfo adapterResponseInfo : rewardedAd.getResponseInfo().getAdapterResponses()) {
					if (adapterResponseInfo.getAdError() == null && !TextUtils.isEmpty(adapterResponseInfo.getAdapterClassName())) {
						adapterName = adapterResponseInfo.getAdapterClassName();
						break;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			if (adapterName == null) {
				adapterName = AdSdk.GAM.getName();
			}
			String finalAdapterName = adapterName;
			// reportAdapterInfo goes to the executor with postLoad as its result handler; postLoad
			// ignores the result and moves to the main thread.
			ThreadExecutor.getInstance().execute(new AdRunnable(() ->
							reportAdapterInfo(rewardedAd, finalAdapterName)),
					result -> postLoad(rewardedAd, result));
		} else {
			MainThread.post(() -> {
				notifyLoaded(rewardedAd, notVerifyReason);
			});
		}
	}

	/**
	 * The not-verified report needs a live adSession and uses AdSdk.NONE with a null ad-data
	 * field.
	 */
	private void notifyLoaded(RewardedAd rewardedAd, DirectMediationAdNotVerifyReason notVerifyReason) {
		if (loadCallback != null) {
			loadCallback.onAdLoaded(rewardedAd);
		}
		if (notVerifyReason != null) {
			if (adSession != null) {
				AdErrorInfo adError = new AdErrorInfo(
						AdFormat.REWARDED,
						rewardedAd.getAdUnitId(), adRef != null ? adRef.get() : null,
						AdSdk.NONE,
						null, adapterSource, notVerifyReason);
				adSession.reportNotVerified(adError);
			}
		}
	}

	@Override
	public void clearAd() {
		// Puts the publisher's callback back on the ad before the wrapper callbacks are nulled, so
		// later events no longer route through this class.
		if (adRef.get() != null && adRef.get().getGamRewardedAd() != null) {
			if (adListener != null) {
				adRef.get().getGamRewardedAd().setFullScreenContentCallback(fullScreenCallback);
			}
		}
		fullScreenCallback = null;
		loadCallbackListener = null;
		fullScreenListener = null;
		closeNotified.set(false);
		super.clearAd();
		loadCallback = null;
		blockListener = null;
		releasePaidEvent();
	}

	@Override
	public void onReset() {
		super.onReset();
	}

	@Override
	public void onDestroyed() {
	}

	/**
	 * Without an adListener, the ad keeps whatever full-screen callback it already had.
	 */
	@Override
	public void attachFullScreenCallback() {
		if (adRef.get() != null && adRef.get().getGamRewardedAd() != null) {
			if (adListener != null) {
				adRef.get().getGamRewardedAd().setFullScreenContentCallback(fullScreenListener);
			}
		}
	}

	/**
	 * Runs on the executor. adListener is refreshed from mediationParams and notified only when
	 * the rewarded format is not blocked.
	 */
	private void reportAdapterInfo(RewardedAd value, String adapterName) {
		if (adRef != null && adRef.get() != null) {
			AdData adInfo = createAdInfo(adRef.get(), null, null);

			AdResponseLogger.logResponseInfo(value.getResponseInfo(), adInfo);
			AdResponseLogger.logAdapter(value, adInfo, adapterName);
			processAdData(adRef.get().getGamRewardedAd(), adInfo, adapterName);
			if (!isBlocked(mediationParams, AdFormat.REWARDED)) {
				adListener = mediationParams.getListener();
				if (adListener != null) {
					adListener.onAdLoaded(mediationParams.getLoadedAd());
				}
			}
		}
	}

	private void postLoad(RewardedAd rewardedAd, Object result) {
		MainThread.post(() -> onRewardedLoaded(rewardedAd));
	}

	/**
	 * markLoaded runs only when a publisher callback exists, and onLoadFinished runs even if that
	 * callback throws.
	 */
	private void onRewardedLoaded(RewardedAd rewardedAd) {
		try {
			if (loadCallback != null) {
				loadCallback.onAdLoaded(rewardedAd);
				markLoaded();
			}
		} finally {
			if (adSession != null) {
				adSession.onLoadFinished();
			}
		}

		bindPaidEvents(rewardedAd);
		// Must come before attachFullScreenCallback, otherwise this would capture
		// fullScreenListener itself and forwarding would loop back into it.
		fullScreenCallback = rewardedAd.getFullScreenContentCallback();
		attachFullScreenCallback();
	}

	public RewardedAdLoadCallback loadCallbackListener = new RewardedAdLoadCallback() {
		@Override
		public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
			super.onAdLoaded(rewardedAd);
			// State is reset before onAdReady; a failed load skips both and goes straight to the
			// publisher's callback.
			onReset();
			onAdReady(rewardedAd);
		}

		@Override
		public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
			super.onAdFailedToLoad(loadAdError);
			if (loadCallback != null) {
				loadCallback.onAdFailedToLoad(loadAdError);
			}
		}
	};

	public FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
		@Override
		public void onAdClicked() {
			super.onAdClicked();
			if (adListener != null) {
				adListener.onAdClicked();
			}
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdClicked();
			}
		}

		@Override
		public void onAdDismissedFullScreenContent() {
			// When a not-verify reason is set, only the publisher hears of the dismissal and the
			// ad is released, bypassing closeNotified and event reporting.
			if (AdSettings.INSTANCE.getNotVerifyReason() != null) {
				if (fullScreenCallback != null) {
					fullScreenCallback.onAdDismissedFullScreenContent();
				}
				releaseAd();
			} else if (closeNotified.get() == false) {
				// Handle the close only once per loaded ad
				closeNotified.set(true);
				super.onAdDismissedFullScreenContent();
				if (adListener != null) {
					adListener.onAdClosed();
				}
				// Copied into a local so that the null check and the call use the same listener;
				// resetOnDismiss is passed as the follow-up step.
				AdEventListener currentEventListener = eventListener;
				if (currentEventListener != null) {
					currentEventListener.onEvents(new AdEventType[]{
							AdEventType.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
							AdEventType.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
							AdEventType.ON_AD_BLOCKED,
							AdEventType.ON_AD_CLOSED
					}, () -> {
						return resetOnDismiss();
					});
				}
			}
		}

		// Queues the publisher's dismissal on the main thread, then detaches the callback from the
		// ad and drops the ad from the wrapper object.
		private Unit resetOnDismiss() {
			MainThread.post(this::onDismissed);
			if (adRef.get() != null && adRef.get().getGamRewardedAd() != null) {
				adRef.get().getGamRewardedAd().setFullScreenContentCallback(null);
			}
			if (adRef.get() != null) {
				adRef.get().setRewardedAd(null);
			}
			return Unit.INSTANCE;
		}

		// releaseAd runs whether or not a publisher callback was captured.
		private void onDismissed() {
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdDismissedFullScreenContent();
			}
			releaseAd();
		}

		@Override
		public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
			super.onAdFailedToShowFullScreenContent(adError);
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
			}
			// Detached after the publisher hears of the failure, so that no further events arrive
			// for this ad.
			if (adRef.get() != null) {
				if (adRef.get().getGamRewardedAd() != null) {
					adRef.get().getGamRewardedAd().setFullScreenContentCallback(null);
				}
				adRef.get().setRewardedAd(null);
			}
			handleFailedShow();
		}

		@Override
		public void onAdImpression() {
			super.onAdImpression();
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdImpression();
			}
		}

		// Adapter state is rebuilt from adListener's config just before onAdDisplayed; markShown
		// runs whether or not a publisher callback exists.
		@Override
		public void onAdShowedFullScreenContent() {
			super.onAdShowedFullScreenContent();
			adSession.onShown();
			if (adListener != null) {
				if (adRef.get() != null) {
					updateAdapterState();
					adListener.onAdDisplayed(adRef.get().getGamRewardedAd());
				}
			}
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdShowedFullScreenContent();
			}
			markShown();
		}

		// Assumes adRef holds a live object and adListener is non-null; its only caller checks
		// both.
		public final void updateAdapterState() {
			AdParams<Object> adParams = new AdParams<>(
					new WeakReference<>(adRef.get().getGamRewardedAd()),
					adListener.getConfig().getAdView(),
					adListener.getConfig().getSource(),
					rewardedAdapter,
					null
			);
			adapterState = AdStateFactory.INSTANCE.create(adParams);
		}

	};

	@Override
	public Unit onAdBlocked(AdBlockReason[] reasons) {
		super.onAdBlocked(reasons);
		if (blockListener != null) {
			blockListener.onAdBlocked(reasons);
		}
		return Unit.INSTANCE;
	}

	/**
	 * Any blocking change dismisses through fullScreenListener on the main thread, where
	 * closeNotified prevents a second close. Exceptions are logged, not thrown.
	 */
	public final Unit onBlockingChanged(boolean isBlocking) {
		try {
			MainThread.run(() -> {
				dismissFullScreen();
			});
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return Unit.INSTANCE;
	}

	private void dismissFullScreen() {
		fullScreenListener.onAdDismissedFullScreenContent();
	}

	/**
	 * Wraps the ad's paid-listener getter and setter in a MediationSession, which stays in
	 * paidEventHolder until releasePaidEvent; the previous ad's is released first.
	 */
	public final void bindPaidEvents(RewardedAd value) {
		releasePaidEvent();
		paidEventHolder = new MediationSession(
				value::getOnPaidEventListener,
				listener -> {
					value.setOnPaidEventListener((OnPaidEventListener) listener);
					return Unit.INSTANCE;
				},
				sessionProvider,
				eventListener,
				null);
	}
}
