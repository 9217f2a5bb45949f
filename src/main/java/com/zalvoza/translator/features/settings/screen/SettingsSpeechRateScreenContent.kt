/*
 * Lays out the speech-rate settings screen: a header with a back action above two cards, one for
 * the conversation scope and one for scenario practice. Each card reads its current value from its
 * State and routes edits through saveSetting with the shared coroutine scope and store. Both cards
 * share the single activeTooltip holder, so opening one card's tooltip replaces the other's and at
 * most one is shown at a time.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.services.tts.TTSSpeechRateScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting
import com.zalvoza.translator.services.tts.TTSSpeechRateSettingsStore
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appFixedBottomPadding

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SettingsSpeechRateScreenContent(
    activeTooltip: MutableState<TTSSpeechRateScope?>,
    onBack: () -> Unit,
    scope: CoroutineScope,
    store: TTSSpeechRateSettingsStore,
    conversationSetting: State<TTSSpeechRateSetting>,
    scenarioPracticeSetting: State<TTSSpeechRateSetting>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Tapping anywhere on the screen closes an open tooltip.
            .pointerInput(Unit) {
                // The key Unit keeps this detector running across recompositions, and it reads
                // activeTooltip through the MutableState, so it still sees later changes.
                detectTapGestures(onTap = { dismissTooltip(activeTooltip) })
            },
    ) {
        AppPageHeader(
            title = "语速控制",
            onBack = onBack,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = appFixedBottomPadding()),
        ) {
            // showTooltip compares the shared holder with this card's scope. When onInfoClick
            // passes true, the holder is cleared; otherwise it is set to Conversation, which
            // closes any open scenario-practice tooltip.
            SpeechRateCard(
                title = "对话语速",
                setting = conversationSetting.value,
                description = "控制实时翻译、语法纠错的播报速度",
                showTooltip = activeTooltip.value == TTSSpeechRateScope.Conversation,
                onInfoClick = { activeTooltip.value = if (it) null else TTSSpeechRateScope.Conversation },
                onSettingChange = { saveSetting(scope, store, TTSSpeechRateScope.Conversation, it) },
                onDismissTooltip = { dismissTooltip(activeTooltip) },
            )
            // Wired like the card above but keyed by ScenarioPractice, so edits here are saved
            // under that scope in the store.
            SpeechRateCard(
                title = "情景练习语速",
                setting = scenarioPracticeSetting.value,
                description = "控制情景练习的播报速度",
                showTooltip = activeTooltip.value == TTSSpeechRateScope.ScenarioPractice,
                onInfoClick = { activeTooltip.value = if (it) null else TTSSpeechRateScope.ScenarioPractice },
                onSettingChange = { saveSetting(scope, store, TTSSpeechRateScope.ScenarioPractice, it) },
                onDismissTooltip = { dismissTooltip(activeTooltip) },
            )
        }
    }
}
