/*
 * Holds the launch target, the joined &varN suffix and the var6 affiliate or source.
 */
package com.zenmelio.pribet

data class DeriveResult(
    val launchTarget: String,
    val vars: String,
    val affiliate: String?,
    val source: String?
)
