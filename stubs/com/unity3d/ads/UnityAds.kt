// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), which no registry here serves.
// It shows no ad and reaches no server: it only answers through the listeners, so that the app's
// load, retry and reload code runs. Ads fill only after an initialize in test mode (the app
// initializes with testMode false, so its loads fail with NO_FILL); every call is logged under
// the tag "UnityAds".
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.util.Log

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(adUnitId: String?)
    fun onUnityAdsFailedToLoad(adUnitId: String?, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?)
    fun onUnityAdsShowStart(placementId: String?)
    fun onUnityAdsShowClick(placementId: String?)
    fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?)
}

class UnityAdsShowOptions

object UnityAds {
    enum class UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }
    enum class UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    enum class UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private const val TAG = "UnityAds"
    private var initialized = false
    private var testMode = false
    private val loaded = mutableSetOf<String>()

    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener?) {
        Log.i(TAG, "initialize $gameId testMode=$testMode")
        initialized = true
        this.testMode = testMode
        listener?.onInitializationComplete()
    }

    @JvmStatic
    fun load(placementId: String, listener: IUnityAdsLoadListener?) {
        Log.i(TAG, "load $placementId")
        when {
            !initialized -> listener?.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized")
            !testMode -> listener?.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill")
            else -> {
                loaded.add(placementId)
                listener?.onUnityAdsAdLoaded(placementId)
            }
        }
    }

    @JvmStatic
    fun show(activity: Activity, placementId: String, options: UnityAdsShowOptions, listener: IUnityAdsShowListener?) {
        Log.i(TAG, "show $placementId")
        if (!loaded.remove(placementId)) {
            listener?.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not ready")
            return
        }
        listener?.onUnityAdsShowStart(placementId)
        listener?.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
    }
}
