/*
 * Decides once per ready device connection whether to show a dialog asking the user to raise a low
 * media volume, and exposes that dialog and its progress as StateFlows. Three coroutines started
 * in init turn changes in the stored setting, the connection state and a merged stream of other
 * triggers into calls to refreshPromptPending and evaluate. The public methods change the same
 * state directly. The plain vars cycleDeviceAddress, isCycleConsumed, isEvaluating and
 * promptedMediaVolumePercent are shared by those coroutines and the public methods.
 */
package com.zalvoza.translator.services.audio.volume

import com.zalvoza.translator.services.audio.system.AppMediaVolumeMonitoring
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessState
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.observability.AppProductAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Default for settleDelayMillis, the time evaluate waits before it rechecks state and reads the
 * volume.
 */
const val MediaVolumePromptSettleDelayMillis: Long = 500L

/**
 * Compared with >= in evaluate, and written to every decision log.
 */
const val MediaVolumePromptLowVolumeThresholdPercent = 50

/**
 * メディア音量が低いときに音量調整を促すダイアログの判定と状態を持つ。
 *
 * デバイスが RcspReady になった接続サイクルごとに一度だけ判定し、音量が 50% 未満で
 * 調整可能な場合にダイアログを出す。自動提示が無効、抑制中、アプリが背面、
 * 設定画面表示中のいずれかの場合は提示しない。
 */
class MediaVolumePromptPresenter(
    private val connectionStates: StateFlow<JieliConnectionState>,
    private val audioRouteStates: StateFlow<JieliAudioRouteReadinessState>,
    private val mediaVolumeMonitor: AppMediaVolumeMonitoring,
    private val settingStore: MediaVolumePromptSettingStoring,
    private val isAppForeground: StateFlow<Boolean>,
    private val scope: CoroutineScope,
    private val analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker,
    /** true の間は自動提示を抑制する。 */
    private val shouldSuppress: () -> Boolean = { false },
    /** 判定前に音量が落ち着くのを待つ時間。 */
    private val settleDelayMillis: Long = MediaVolumePromptSettleDelayMillis,
) : MediaVolumePromptPresenting {
    // Set only by evaluate. Cleared by dismiss, confirmGoToVolumeSettings, disabling the setting,
    // Disconnected, and the settings screen opening over a visible dialog.
    private val mutableDialogState = MutableStateFlow<MediaVolumePromptDialogState?>(null)
    override val dialogState: StateFlow<MediaVolumePromptDialogState?> =
        mutableDialogState.asStateFlow()

    /**
     * 永続値の読み込みが完了するまでは `null`。
     */
    private val mutableAutoPromptEnabled = MutableStateFlow<Boolean?>(null)
    // Written both by the store collector and directly by setAutoPromptEnabled, so it changes
    // before the store write completes.
    override val autoPromptEnabled: StateFlow<Boolean?> = mutableAutoPromptEnabled.asStateFlow()

    /** 現在の接続サイクルでまだ判定待ちかどうか。 */
    private val mutablePromptPending = MutableStateFlow(false)
    // Recomputed only in refreshPromptPending. A null setting still counts as pending, and only an
    // explicit false blocks it.
    override val promptPending: StateFlow<Boolean> = mutablePromptPending.asStateFlow()

    /** 現在の接続について判定の前提（設定読み込みと Ready 接続）が揃ったかどうか。 */
    private val mutableReadyConnectionAssessed = MutableStateFlow(false)
    // Once set true, nothing in this class sets it back to false, even on Disconnected.
    override val readyConnectionAssessed: StateFlow<Boolean> =
        mutableReadyConnectionAssessed.asStateFlow()

    // Null after Disconnected. It is replaced when RcspReady carries a different address.
    private var cycleDeviceAddress: String? = null
    // Set by evaluate once it reaches a decision. Reset on a new address, on Disconnected, or when
    // the settings screen closes a visible dialog.
    private var isCycleConsumed = false
    // Re-entry guard. While one evaluate is suspended in delay, other triggers return at once
    // instead of starting a second wait.
    private var isEvaluating = false
    // Volume captured when the dialog was shown, passed to analytics on confirm and then cleared.
    private var promptedMediaVolumePercent: Int? = null
    // Feeds the merged trigger stream. evaluate checks it both before and after the settle delay.
    private val isSettingsVisible = MutableStateFlow(false)

    init {
        // 永続化された設定を反映する
        scope.launch {
            // Disabling clears any open dialog before pending is recomputed and evaluation is
            // tried.
            settingStore.autoPromptEnabled.collect { enabled ->
                mutableAutoPromptEnabled.value = enabled
                if (!enabled) {
                    mutableDialogState.value = null
                }
                refreshPromptPending()
                evaluate()
            }
        }
        // 接続サイクルのトラッキング — RcspReady ゲートと1サイクル1回の管理
        scope.launch {
            // Repeated RcspReady for the same address keeps isCycleConsumed. For example,
            // RcspReady(A), then another non-Disconnected state, then RcspReady(A) does not prompt
            // again, while RcspReady(B) starts a fresh cycle.
            connectionStates.collect { state ->
                when (state) {
                    is JieliConnectionState.RcspReady -> {
                        val address = state.session.address
                        if (address != cycleDeviceAddress) {
                            cycleDeviceAddress = address
                            isCycleConsumed = false
                        }
                    }
                    // Resets the cycle fully, so the next RcspReady may prompt again even for the
                    // same address.
                    JieliConnectionState.Disconnected -> {
                        cycleDeviceAddress = null
                        isCycleConsumed = false
                        mutableDialogState.value = null
                    }
                    else -> Unit
                }
                // Runs after the cycle fields are updated, so both calls see the new cycle.
                refreshPromptPending()
                evaluate()
            }
        }
        // 音量・ルート・前面状態・設定・設定画面表示のいずれかが変わったら再評価する
        scope.launch {
            // Every source is mapped to Unit, so any emission only triggers evaluate.
            // audioRouteStates is used purely as a trigger, and its value is never read here.
            merge(
                mediaVolumeMonitor.mediaVolumePercent.map { },
                audioRouteStates.map { },
                isAppForeground.map { },
                mutableAutoPromptEnabled.map { },
                isSettingsVisible.map { },
            ).collect { evaluate() }
        }
    }

    /** ダイアログを閉じる。 */
    override fun dismiss() {
        mutableDialogState.value = null
    }

    /** ダイアログを閉じ、設定画面への遷移を記録する。 */
    override fun confirmGoToVolumeSettings() {
        // Copied before the field is cleared so analytics gets the prompted value. It is null if
        // nothing was prompted since the last confirm.
        val promptedMediaVolumePercent = promptedMediaVolumePercent
        mutableDialogState.value = null
        this.promptedMediaVolumePercent = null
        analyticsTracker.trackMediaVolumePromptSettingsOpened(promptedMediaVolumePercent)
    }

    /** 自動提示の有効/無効を切り替えて保存する。 */
    override fun setAutoPromptEnabled(enabled: Boolean) {
        // Updated synchronously so canPromptNow and promptPending reflect the choice before
        // persistence finishes.
        mutableAutoPromptEnabled.value = enabled
        if (!enabled) {
            mutableDialogState.value = null
        }
        refreshPromptPending()
        // Persisting and evaluating run as separate coroutines, so their relative order is not
        // fixed.
        scope.launch {
            settingStore.setAutoPromptEnabled(enabled)
        }
        scope.launch {
            evaluate()
        }
    }

    /**
     * 設定画面の表示状態を反映する。表示されたときにダイアログが出ていれば閉じ、
     * 今回のサイクルを未消費に戻す。
     */
    override fun onSettingsVisibilityChanged(isVisible: Boolean) {
        // Set first so an evaluate waiting in its delay sees it. The merged stream also triggers a
        // new evaluate from this change.
        isSettingsVisible.value = isVisible
        // Unlike dismiss, this leaves the cycle unconsumed, so the prompt can be reassessed after
        // the settings screen hides.
        if (isVisible && mutableDialogState.value != null) {
            mutableDialogState.value = null
            isCycleConsumed = false
        }
        refreshPromptPending()
    }

    private fun refreshPromptPending() {
        val currentAddress = readyDeviceAddress()
        val isPending =
            mutableAutoPromptEnabled.value != false &&
                currentAddress != null &&
                currentAddress == cycleDeviceAddress &&
                !isCycleConsumed
        if (isPending != mutablePromptPending.value) {
            mutablePromptPending.value = isPending
        }
        // Needs the setting loaded (true or false) and a ready device matching the cycle address.
        // Whether the cycle is consumed does not matter here.
        if (mutableAutoPromptEnabled.value != null && currentAddress == cycleDeviceAddress && currentAddress != null) {
            mutableReadyConnectionAssessed.value = true
        }
    }

    // Checks the cheap gates, waits settleDelayMillis, then repeats those checks because
    // connection, setting or foreground may have changed while suspended. Only after that does it
    // refresh and read the volume.
    private suspend fun evaluate() {
        if (isEvaluating) return
        val currentAddress = readyDeviceAddress() ?: return
        if (currentAddress != cycleDeviceAddress || isCycleConsumed) return

        // Returning here leaves the cycle unconsumed, so a later trigger, such as the app coming
        // to the foreground, can still prompt.
        if (!canPromptNow()) return
        if (isSettingsVisible.value) return

        isEvaluating = true
        try {
            // 音量が落ち着くのを待ってから再確認する
            delay(settleDelayMillis)
            val readyAddress = readyDeviceAddress() ?: return
            if (readyAddress != cycleDeviceAddress || isCycleConsumed) return
            if (!canPromptNow()) return

            // The monitor is refreshed before its value is read. A null percent returns without
            // consuming the cycle.
            mediaVolumeMonitor.refresh()
            val percent = mediaVolumeMonitor.mediaVolumePercent.value ?: return
            if (isSettingsVisible.value) {
                logDecision("settings_visible", percent)
                return
            }

            // 提示の有無にかかわらず、このサイクルの判定を消費する
            isCycleConsumed = true
            // A fixed volume consumes the cycle without prompting, so it is not retried on this
            // connection.
            if (!mediaVolumeMonitor.isMediaVolumeAdjustable()) {
                refreshPromptPending()
                logDecision("volume_fixed", percent)
                return
            }
            // The threshold is 50, so 49 prompts and 50 does not. logDecision reports the same
            // threshold.
            if (percent >= MediaVolumePromptLowVolumeThresholdPercent) {
                refreshPromptPending()
                logDecision("volume_sufficient", percent)
                return
            }

            // Kept for the analytics event in confirmGoToVolumeSettings.
            promptedMediaVolumePercent = percent
            mutableDialogState.value = MediaVolumePromptDialogState(
                title = "音量有点小哦",
                message = "当前音量偏低，可能听不清口语宝的播报，建议调高一点音量~",
                cancelTitle = "不再提示",
                confirmTitle = "去设置",
            )
            refreshPromptPending()
            logDecision("prompted", percent)
            analyticsTracker.trackMediaVolumePromptShown(percent)
        } finally {
            // Runs on every early return and on cancellation during delay, so the guard is always
            // released.
            isEvaluating = false
        }
    }

    // Reads the live connection value rather than cycleDeviceAddress. Comparing the two detects a
    // stale or changed cycle.
    private fun readyDeviceAddress(): String? =
        (connectionStates.value as? JieliConnectionState.RcspReady)?.session?.address

    // Requires an explicit true. An unloaded (null) setting blocks prompting even though
    // promptPending treats null as pending.
    private fun canPromptNow(): Boolean =
        mutableAutoPromptEnabled.value == true &&
            !shouldSuppress() &&
            isAppForeground.value

    // A null cycle address is passed through orEmpty, so the field is always present.
    private fun logDecision(decision: String, mediaVolumePercent: Int) {
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.Audio,
                AppLogLevel.Info,
                "媒体音量提示判定",
                "媒体音量提示判定完成",
                listOf(
                    AppLogField.string("decision", decision),
                    AppLogField.int("media_volume_percent", mediaVolumePercent),
                    AppLogField.int("threshold_percent", MediaVolumePromptLowVolumeThresholdPercent),
                    AppLogField.string("device_address", cycleDeviceAddress.orEmpty()),
                ),
            ),
        )
    }
}
