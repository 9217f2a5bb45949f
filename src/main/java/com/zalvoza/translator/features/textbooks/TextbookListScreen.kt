package com.zalvoza.translator.features.textbooks

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zalvoza.translator.features.textbooks.reporting.NoopTextbookLearningReporter
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting

// Colour and shape constants of the textbook list screen.
private val TagText = Color(0xFFAB8600)
private val SelectedBackground = Color(0xFFFFF8DA)
private val OptionBackground = Color(0xFFFAFAFA)
/**
 * 50 is a percentage of the shorter side, which gives fully rounded ends.
 */
private val Pill = RoundedCornerShape(50)

/**
 * By default, service and detailService are two separate HttpTextbookService instances.
 */
@Composable
fun TextbookListScreen(
    onBack: () -> Unit,
    service: TextbookService = remember { HttpTextbookService() },
    editionService: TextbookEditionService = remember { FilterTextbookEditionService() },
    /** 教材详情服务，默认为 HttpTextbookService。 */
    detailService: TextbookDetailService = remember { HttpTextbookService() },
    /** 详情页行为入口，默认 null。 */
    onDetailAction: ((TextbookDetail, TextbookDetailAction) -> Unit)? = null,
    /** 详情页词卡入口，默认 null。 */
    wordsService: TextbookWordsService? = null,
    onWordEvent: ((TextbookWordEvent) -> Unit)? = null,
    /** 教材收藏能力插槽；默认为不可用的 service。 */
    favoriteService: TextbookFavoriteService = UnavailableTextbookFavoriteService,
    /** 页码音频播放插槽，默认 null。 */
    playback: TextbookAudioPlayback? = null,
    /** 音频播放状态读取，默认 null。 */
    audioPlaying: (() -> TextbookAudioPlaying)? = null,
    /** 设备会话插槽，默认 null。 */
    session: TextbookDeviceSession? = null,
    /** 设备就绪服务，默认 null。 */
    presenting: JieliDeviceReadinessPresenting? = null,
    /** 学习上报插槽，默认不上报。 */
    reporting: TextbookLearningReporting = NoopTextbookLearningReporter,
) {
    val context = LocalContext.current
    // The application context keeps the remembered store from holding the activity.
    val appContext = context.applicationContext
    // Keyed on the application context, so one store over the "textbook-settings" file is kept
    // across recompositions, whichever activity hosts the screen.
    val filterStore = remember(appContext) {
        SharedPreferencesTextbookFilterStore(
            appContext.getSharedPreferences("textbook-settings", Context.MODE_PRIVATE)
        )
    }
    // The list state is rebuilt only when the service or filter store instance changes, so passing
    // a new service object on each call resets the list state.
    val state = remember(service, filterStore) {
        TextbookListState(service = service, filterStore = filterStore)
    }

    TextbookListContent(
        onBack = onBack,
        state = state,
        editionService = editionService,
        detailService = detailService,
        onDetailAction = onDetailAction,
        wordsService = wordsService,
        onWordEvent = onWordEvent,
        favoriteService = favoriteService,
        playback = playback,
        audioPlaying = audioPlaying,
        session = session,
        presenting = presenting,
        reporting = reporting,
    )
}
