/*
 * Puts the mediation layer in front of the publisher's listener for a rewarded ad, so it sees each
 * callback first. The internal listener keeps a weak reference to the loaded ad and builds its ad
 * data. In a coroutine it then creates the MyTargetMediationAdapter that later click, display and
 * dismiss callbacks report to. resolveListener picks the publisher listener that each callback is
 * passed on to.
 */
package p.haeg.ads

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.models.IAdLoadingError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

class MyTargetRewardedAdapter(
    private val mediationParams: MediationParams,
) : AdLoaderBase<RewardedAd>(mediationParams) {


    private var adListener: RewardedAd.RewardedAdListener? = null

    init {
        setup()
    }

    internal val internalListener = object : RewardedAd.RewardedAdListener {

        override fun onLoad(rewardedAd: RewardedAd) {
            refreshState()
            adRef = WeakReference(rewardedAd)
            val adData = buildAdData(rewardedAd, null, null)
            adData.setAdNetwork(AdSdk.MYTARGET)
            // With no coroutine scope, nothing in this block runs: no adapter is created and the
            // publisher's onLoad is never called.
            coroutineScope?.run {
                launch {
                    val adapterParams =
                        createAdNetworkParams(rewardedAd, adData, "MyTargetMediationAdapter")

                    // The adapter is assigned before the publisher is told, so clicks, displays
                    // and dismissals that follow onLoad already reach it. Before this point those
                    // callbacks skip it through the safe call.
                    adapter = MyTargetMediationAdapter(adapterParams)
                    adapter?.onAdLoaded(rewardedAd)

                    withContext(Dispatchers.Main) {
                        adListener?.onLoad(rewardedAd)
                    }
                }
            }
        }

        override fun onNoAd(error: IAdLoadingError, rewardedAd: RewardedAd) {
            adListener?.onNoAd(error, rewardedAd)
        }

        override fun onClick(rewardedAd: RewardedAd) {
            adapter?.onAdClicked()
            adListener?.onClick(rewardedAd)
        }

        override fun onReward(reward: Reward, rewardedAd: RewardedAd) {
            adListener?.onReward(reward, rewardedAd)
        }

        override fun onDismiss(rewardedAd: RewardedAd) {
            adapter?.run {
                onAdClosed()
                onStop()
            }
            adListener?.onDismiss(rewardedAd)
        }

        override fun onDisplay(rewardedAd: RewardedAd) {
            displayTracker.trackDisplay()
            // The ad is read from the weak reference, so this passes null if the loaded ad has
            // already been collected.
            adapter?.onAdDisplayed(adRef.get())
            adListener?.onDisplay(rewardedAd)
        }

        // Show failures are not forwarded.
        fun onFailedToShow(rewardedAd: RewardedAd) {
        }
    }

    override fun resolveListener() {
        // The mediation params' listener wins when it is a rewarded listener. Otherwise the
        // listener already set on the loaded ad is used, and the result is null when there is
        // neither.
        adListener = mediationParams.getListener() as? RewardedAd.RewardedAdListener ?: adRef.get()?.listener
    }

    override fun getAdListener(): Any {
        return internalListener
    }


    override fun buildAdData(view: RewardedAd, creativeId: String?, excludedData: Any?): BtAdData {
        // This also stores the ad source on the adapter as a side effect. creativeId and
        // excludedData are ignored.
        adSource = resolveAdSource(view)
        return BtAdData(AdSdk.MYTARGET, view, AdFormat.REWARDED, adSource)
    }

    override fun onRelease() {
    }

    override fun onReset() {
    }

    private fun resolveAdSource(ad: RewardedAd?): String {
        // The result is an empty string when either the ad or its source is null.
        return ad?.adSource ?: ""
    }


}
