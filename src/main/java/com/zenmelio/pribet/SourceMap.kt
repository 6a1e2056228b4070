/*
 * Two lookup tables that map an outer key, then an inner key, to a target string.
 */
package com.zenmelio.pribet

data class SourceMap(
    val afPrt: Map<String, Map<String, String>>,
    val source: Map<String, Map<String, String>>
)
