/*
 * Positive version code and non-blank URL, as built by parseUpdateConfig.
 */
package com.zenmelio.pribet

data class UpdateConfig(
    val latestVersionCode: Long,
    val downloadUrl: String
)
