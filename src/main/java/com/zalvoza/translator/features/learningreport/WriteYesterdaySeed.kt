package com.zalvoza.translator.features.learningreport

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Writes yesterday's records for [sn] through [seed], then bumps [reloadKey]
 * on success so the report is loaded again. Failures show a toast with the
 * exception message. [seeding] is cleared in either case.
 */
internal suspend fun writeYesterdaySeed(
  seed: LearningReportDebugSeed,
  sn: String,
  context: Context,
  reloadKey: MutableIntState,
  seeding: MutableState<Boolean>,
) {
  // runCatching also catches CancellationException, so a cancelled seed shows the failure toast
  // too.
  val result = runCatching { seed.seed(sn) }
  if (result.isSuccess) {
    Toast.makeText(context, "已写入昨天记录：$sn", Toast.LENGTH_SHORT).show()
    // Bumped only on success, so a failed write doesn't trigger a reload.
    reloadKey.intValue = reloadKey.intValue + 1
  }
  result.exceptionOrNull()?.let { throwable ->
    Toast.makeText(
      context,
      "写入失败：${throwable.message.orEmpty()}",
      Toast.LENGTH_SHORT
    ).show()
  }
  seeding.value = false
}
