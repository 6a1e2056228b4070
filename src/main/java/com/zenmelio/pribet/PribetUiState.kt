package com.zenmelio.pribet

/**
 * The screen's state: the preloader shows until finalUrl is set, the age gate holds pendingUrl,
 * and isLoading keeps the black overlay over the WebView until its page finishes.
 */
data class PribetUiState(
    val finalUrl: String? = null,
    val pendingUrl: String? = null,
    val isLoading: Boolean = true,
    val showAgeGate: Boolean = false,
    val showUpdateDialog: Boolean = false,
    val updateDownloadUrl: String? = null,
    val errorType: ErrorType? = null
)
