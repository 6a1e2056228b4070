/*
 * Fetched config: a source map plus optional update details.
 */
package com.zenmelio.pribet

data class RemoteConfig(
  val sourceMap: SourceMap,
  val updateConfig: UpdateConfig?
)
