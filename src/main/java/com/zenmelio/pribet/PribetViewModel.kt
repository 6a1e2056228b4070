/*
 * Builds the app's one screen state: at construction it works out, off the main thread, which
 * redirect URL to open and whether to offer an update, then publishes a single PribetUiState.
 * Attribution data picks the affiliate, source and launch target. An optional geo check stops
 * regions other than GB and IE, and the fetched remote config supplies the source map and update
 * details. Shared preferences keep the first-launch flag and the day an update was skipped, and
 * later UI calls each replace the state with a changed copy.
 */
package com.zenmelio.pribet

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PribetViewModel(application: Application) : AndroidViewModel(application) {
  private val prefs = application.getSharedPreferences("pribet_prefs", Context.MODE_PRIVATE)

  companion object {
    private const val PREF_LAST_UPDATE_SKIP_DATE = "update_skip_date"
    private const val PREF_HAS_LAUNCHED = "has_launched"
  }

  /**
   * Compose state: every setter swaps in a whole new copy, so readers of uiState recompose on any
   * change.
   */
  private val _uiState = mutableStateOf(PribetUiState())
  val uiState: PribetUiState
    get() = _uiState.value

  fun setLoading(isLoading: Boolean) {
    _uiState.value = _uiState.value.copy(isLoading = isLoading)
  }

  /**
   * Acts only while the gate is shown and a URL is waiting, moving pendingUrl into finalUrl and
   * turning loading back on.
   */
  fun acceptAgeGate() {
    val pendingUrl = _uiState.value.pendingUrl
    if (!_uiState.value.showAgeGate || pendingUrl.isNullOrBlank()) {
      return
    }

    _uiState.value = _uiState.value.copy(
      finalUrl = pendingUrl,
      pendingUrl = null,
      isLoading = true,
      showAgeGate = false
    )
  }

  /**
   * Storing today's key makes wasUpdateSkippedToday true until the date changes, so the prompt can
   * show again on a later day's launch.
   */
  fun skipUpdateForToday() {
    prefs.edit().putString(PREF_LAST_UPDATE_SKIP_DATE, todayKey()).apply()
    _uiState.value = _uiState.value.copy(showUpdateDialog = false)
  }

  fun openUpdate(downloadUrl: String) {
    _uiState.value = _uiState.value.copy(showUpdateDialog = false, updateDownloadUrl = downloadUrl)
  }

  private fun loadInitialData() {
    viewModelScope.launch {
      val loadedState = withContext(Dispatchers.IO) {
        val attribution = AppsFlyerManager.latestAttribution ?: AppsFlyerAttribution.fromConversionData(null)
        if (AppConfig.LOG_SENSITIVE_APPSFLYER) Log.d(logTag, "using attribution: $attribution")
        val launchData = AppsFlyerDerivation.deriveLaunchTargetAndVars(attribution)
        // Any one field is enough, and afSubs entries count only when they are non-blank, not
        // merely non-null.
        val hasAttribution = attribution.afPrt != null ||
          attribution.mediaSource != null ||
          attribution.afStatus != null ||
          attribution.afSubs.any { !it.isNullOrBlank() }
        val hasLaunched = prefs.getBoolean(PREF_HAS_LAUNCHED, false)
        // A first launch without any attribution data falls back to the "reg" target
        val effectiveLaunchData = if (hasAttribution || hasLaunched) {
          launchData
        } else {
          Log.d(logTag, "using local first-launch fallback for launchTarget=reg")
          launchData.copy(launchTarget = "reg")
        }
        if (AppConfig.LOG_SENSITIVE_APPSFLYER) Log.d(
          logTag,
          "derived launchTarget=${effectiveLaunchData.launchTarget} affiliate=${effectiveLaunchData.affiliate} source=${effectiveLaunchData.source} vars=${effectiveLaunchData.vars}"
        )

        if (AppConfig.IS_GEO_GATING_ENABLED) {
          // No answer from the geo service is a network error; a region outside GB and IE is not served.
          val geoCode = runCatching { RemoteConfigService.fetchGeoCode() }.getOrNull()
          // A null geoCode also fails this test, and uppercase lets "gb" pass as "GB".
          if (geoCode?.uppercase() !in listOf("GB", "IE")) {
            return@withContext PribetUiState(
              errorType = if (geoCode == null) ErrorType.Network else ErrorType.Country,
              isLoading = false
            )
          }
        }

        // A failed request (no connection, timeout) counts as a missing config.
        val remoteConfig = runCatching { RemoteConfigService.fetchRemoteConfig() }.getOrNull()
        val updateConfig = remoteConfig?.updateConfig?.takeIf {
          val currentVersionCode = currentVersionCode()
          val skippedToday = wasUpdateSkippedToday()
          // With current 5 and latest 7 the prompt shows, but equal codes do not, and 0 (lookup
          // failed) never prompts.
          val shouldShow = currentVersionCode in 1..<it.latestVersionCode && !skippedToday
          Log.d(logTag, "update check currentVersion=$currentVersionCode latestVersion=${it.latestVersionCode} skippedToday=$skippedToday shouldShow=$shouldShow")
          shouldShow
        }

        // A failed or empty config ends with a network error, and the update check above is
        // dropped.
        val sourceMap = remoteConfig?.sourceMap ?: run {
          return@withContext PribetUiState(
            errorType = ErrorType.Network,
            isLoading = false
          )
        }

        val target = SourceMapping.chooseTarget(
          sourceMap,
          effectiveLaunchData.affiliate,
          effectiveLaunchData.source,
          effectiveLaunchData.launchTarget,
          AppConfig.DEFAULT_TARGET
        )
        val finalUrl = "https://on.redirect-host.example/promoRedirect?key=$target${effectiveLaunchData.vars}"
        Log.d(logTag, "resolved target=$target finalUrl=$finalUrl")

        // Set only after a URL is resolved, so the error returns above leave the first-launch
        // fallback in place for the next run.
        prefs.edit().putBoolean(PREF_HAS_LAUNCHED, true).apply()

        // With the age gate on, the URL waits in pendingUrl until acceptAgeGate.
        PribetUiState(
          finalUrl = finalUrl,
          pendingUrl = finalUrl.takeIf { AppConfig.IS_AGE_GATE_ENABLED },
          showAgeGate = AppConfig.IS_AGE_GATE_ENABLED,
          isLoading = true,
          showUpdateDialog = updateConfig != null,
          updateDownloadUrl = updateConfig?.downloadUrl
        )
      }
      // Runs back on the main dispatcher once withContext returns, so the state is only written
      // there.
      _uiState.value = loadedState
    }
  }

  @Suppress("DEPRECATION")
  private fun currentVersionCode(): Long {
    val packageManager = getApplication<Application>().packageManager
    return try {
      val packageInfo = packageManager.getPackageInfo(getApplication<Application>().packageName, 0)
      // longVersionCode exists from API 28, and older devices use the int versionCode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    } catch (_: PackageManager.NameNotFoundException) {
      0L
    }
  }

  private fun wasUpdateSkippedToday(): Boolean {
    val lastSkipDate = prefs.getString(PREF_LAST_UPDATE_SKIP_DATE, null)
    return lastSkipDate == todayKey()
  }

  /**
   * Locale.US keeps the digits stable across locale changes, and the default time zone decides
   * when "today" ends.
   */
  private fun todayKey(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  internal val logTag: String = "AppsFlyer"

  /**
   * Property initializers run before this block, so prefs and logTag are set when loading starts.
   */
  init {
    loadInitialData()
  }
}
