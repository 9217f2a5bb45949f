package com.zalvoza.translator.features.learningreport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Label of the debug seed button: no device, writing, or ready. */
@Composable
internal fun RowScope.DebugSnLabel(
  debugSn: State<String?>,
  seeding: MutableState<Boolean>,
) {
  // A missing device is checked first, so the label asks to connect even while a write is in
  // progress.
  Text(
    text = if (debugSn.value == null) "Debug: 请先连接设备"
    else if (seeding.value) "Debug: 写入中…"
    else "Debug: 写入昨天 SN",
  )
}
