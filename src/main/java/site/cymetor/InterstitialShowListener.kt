/*
 * Handles Unity Ads show callbacks for an interstitial: when a show fails or completes, it asks
 * the owning MainActivity to load the next one, while start and click events are only printed.
 */
package site.cymetor

import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

class InterstitialShowListener(private val activity: MainActivity) : IUnityAdsShowListener{
    override fun onUnityAdsShowFailure(
        placementId: String?,
        error: UnityAds.UnityAdsShowError?,
        message: String?
    ) {
        println("error = $message")
        // A failed show also triggers a reload, so a fresh interstitial is requested even when
        // this one never appeared.
        activity.loadInterstitial()
    }

    override fun onUnityAdsShowStart(placementId: String?) {
        println("onUnityAdsShowStart")

    }

    override fun onUnityAdsShowClick(placementId: String?) {
        println("onUnityAdsShowClick")
    }

    override fun onUnityAdsShowComplete(
        placementId: String?,
        state: UnityAds.UnityAdsShowCompletionState?
    ) {
        println("compltou inter")
        activity.loadInterstitial()
    }
}
