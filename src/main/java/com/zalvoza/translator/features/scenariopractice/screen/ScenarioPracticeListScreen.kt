package com.zalvoza.translator.features.scenariopractice.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvoza.translator.features.scenariopractice.ScenarioPracticeFeature
import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeColors
import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeTypography
import com.zalvoza.translator.features.scenariopractice.components.list.ScenarioPracticeCardPresentation
import com.zalvoza.translator.features.scenariopractice.components.list.ScenarioPracticeCardPresenter
import com.zalvoza.translator.features.scenariopractice.components.list.ScenarioPracticeStatsBackgroundShape
import com.zalvoza.translator.features.scenariopractice.components.list.makeScenarioPracticeCardPath
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeGenerationStatusPhase
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeGenerationStatusPresentation
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeListViewModel
import com.zalvoza.translator.shared.AppBottomSheet
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appPlainClickable
import kotlinx.coroutines.launch

/**
 * Scenario list: generation status rows on top, then the scenarios in display order. A tap opens a
 * scenario through the view model's readiness and network gates; a long press opens the pin /
 * delete sheet, and delete asks for confirmation first (generated scenarios only).
 */
@Composable
fun ScenarioPracticeListScreen(
    feature: ScenarioPracticeFeature,
    onScenarioClick: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val viewModel = remember(feature, coroutineScope) {
        ScenarioPracticeListViewModel(
            sharedState = feature.sharedState,
            scope = coroutineScope,
            toastSink = feature.toastSink,
            readinessPresenter = feature.readinessPresenter,
            networkPreflightPresenter = feature.networkPreflightPresenter,
        )
    }
    val scenarios by viewModel.scenarios.collectAsState()
    val generationStatuses by viewModel.generationStatusPresentations.collectAsState()
    val pendingDeletion by viewModel.pendingDeletionScenario.collectAsState()
    // The scenario whose long-press action sheet is open.
    var actionScenarioID by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(viewModel) {
        viewModel.load()
    }

    // Failed generations are shown only once seen while this list is in the foreground.
    DisposableEffect(viewModel, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.markGenerationStatusesVisibleInForeground()
                Lifecycle.Event.ON_PAUSE -> viewModel.markGenerationStatusesNotVisibleInForeground()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            viewModel.markGenerationStatusesVisibleInForeground()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.markGenerationStatusesNotVisibleInForeground()
        }
    }

    AppInteractivePopGestureEnabled(onBack = onBack) {
        Box(modifier = modifier.fillMaxSize()) {
            scenarioPracticeListPageBackground(Modifier.matchParentSize())
            Column(modifier = Modifier.fillMaxSize()) {
                AppPageHeader(title = "情景练习", onBack = onBack)
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(generationStatuses, key = { "generation-${it.id}" }) { status ->
                        ScenarioPracticeGenerationStatusRow(status)
                    }
                    items(scenarios, key = { it.id }) { scenario ->
                        ScenarioPracticeListCard(
                            presentation = ScenarioPracticeCardPresenter.presentation(scenario),
                            onClick = { viewModel.openScenario(scenario.id, onScenarioClick) },
                            onLongClick = { actionScenarioID = scenario.id },
                        )
                    }
                }
            }

            val actionScenario = scenarios.firstOrNull { it.id == actionScenarioID }
            if (actionScenario != null) {
                val presentation = ScenarioPracticeCardPresenter.presentation(actionScenario)
                AppBottomSheet(onDismiss = { actionScenarioID = null }) {
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        ScenarioPracticeSheetAction(presentation.contextPinActionText) {
                            actionScenarioID = null
                            coroutineScope.launch { viewModel.togglePin(actionScenario.id) }
                        }
                        if (presentation.canDelete) {
                            ScenarioPracticeSheetAction("删除") {
                                actionScenarioID = null
                                viewModel.requestDelete(actionScenario.id)
                            }
                        }
                    }
                }
            }

            pendingDeletion?.let { pending ->
                AppConfirmationDialog(
                    title = "删除情景练习",
                    message = "确定删除「${pending.title}」吗？",
                    cancelTitle = "取消",
                    confirmTitle = "删除",
                    onCancel = viewModel::cancelDeletePendingScenario,
                    onConfirm = viewModel::confirmDeletePendingScenario,
                )
            }
        }
    }
}

/**
 * The card outline with its top-right cutout, from makeScenarioPracticeCardPath.
 */
private object ScenarioPracticeListCardShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(makeScenarioPracticeCardPath(size = size, density = density))
}

@Composable
private fun ScenarioPracticeListCard(
    presentation: ScenarioPracticeCardPresentation,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(ScenarioPracticeColors.cardGradient), ScenarioPracticeListCardShape)
            .pointerInput(onClick, onLongClick) {
                detectTapGestures(onTap = { onClick() }, onLongPress = { onLongClick() })
            },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = presentation.title,
                    color = ScenarioPracticeColors.primaryText,
                    style = ScenarioPracticeTypography.cardTitle.textStyle,
                )
                if (presentation.isUnread) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.size(8.dp).background(ScenarioPracticeColors.unreadDot, CircleShape))
                }
                if (presentation.showsAIBadge) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "AI",
                        color = ScenarioPracticeColors.aiBadgeText,
                        style = ScenarioPracticeTypography.aiBadge.textStyle,
                        modifier = Modifier
                            .background(ScenarioPracticeColors.aiBadgeBackground, RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp),
                    )
                }
            }
            Text(
                text = presentation.description,
                color = ScenarioPracticeColors.tertiaryText,
                style = ScenarioPracticeTypography.cardDescription.textStyle,
                modifier = Modifier.padding(top = 4.dp),
            )
            Row(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .background(ScenarioPracticeColors.statsBackground, ScenarioPracticeStatsBackgroundShape())
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ScenarioPracticeStat(presentation.sentenceValueText, presentation.sentenceLabelText)
                ScenarioPracticeStat(presentation.wordValueText, presentation.wordLabelText)
                ScenarioPracticeStat(
                    presentation.minutePrefixText + presentation.minuteValueText,
                    presentation.minuteLabelText,
                )
            }
        }
        // The pin tab sits in the card's top-right cutout.
        if (presentation.isPinned) {
            Text(
                text = "置顶",
                color = ScenarioPracticeColors.primaryText,
                style = ScenarioPracticeTypography.chip.textStyle,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(ScenarioPracticeColors.pinTabBackground, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

@Composable
private fun ScenarioPracticeStat(value: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(value, color = ScenarioPracticeColors.primaryText, style = ScenarioPracticeTypography.statValue.textStyle)
        Spacer(Modifier.width(2.dp))
        Text(label, color = ScenarioPracticeColors.secondaryText, style = ScenarioPracticeTypography.statLabel.textStyle)
    }
}

@Composable
private fun ScenarioPracticeGenerationStatusRow(status: ScenarioPracticeGenerationStatusPresentation) {
    val phaseText = when (status.phase) {
        ScenarioPracticeGenerationStatusPhase.Generating -> "生成中…"
        ScenarioPracticeGenerationStatusPhase.Success -> "生成成功"
        ScenarioPracticeGenerationStatusPhase.Failed -> "生成失败"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ScenarioPracticeColors.chipBackground, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(status.displayWord, color = ScenarioPracticeColors.primaryText, style = ScenarioPracticeTypography.cardTitle.textStyle)
        Text(phaseText, color = ScenarioPracticeColors.tertiaryText, style = ScenarioPracticeTypography.cardDescription.textStyle)
    }
}

@Composable
private fun ScenarioPracticeSheetAction(title: String, onClick: () -> Unit) {
    Text(
        text = title,
        color = ScenarioPracticeColors.primaryText,
        style = ScenarioPracticeTypography.cardTitle.textStyle,
        modifier = Modifier
            .fillMaxWidth()
            .appPlainClickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
    )
}
