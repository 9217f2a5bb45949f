/*
 * Renders one vocabulary card from a TextbookWord in two states chosen by `revealed`. Before
 * reveal it shows only the word and a tappable prompt that calls onReveal. After reveal it adds
 * the phonetic, definition, example, translation and speaker buttons. The caller owns both the
 * reveal state and audio playback: the card only asks `playback` which part is playing to pick an
 * icon, and reports taps through onPronunciation, with false meaning the word and true meaning the
 * example. The background drawable is painted behind a Box that also overlays an optional progress
 * badge in its top-end corner.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Size comes entirely from the caller's modifier; the inner column fills that box and scrolls when
 * the revealed text is taller than it.
 */
@Composable
fun TextbookWordCard(
    word: TextbookWord,
    revealed: Boolean,
    modifier: Modifier = Modifier,
    progress: TextbookWordProgress? = null,
    audioEnabled: Boolean = true,
    playback: TextbookAudioPlayback? = null,
    onReveal: () -> Unit,
    onPronunciation: (example: Boolean) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context so the drawable is loaded once per context rather than on every
    // recomposition. mutate() gives this card its own drawable state, so the setBounds calls below
    // do not change other users of the same resource.
    val cardBackground = remember(context) {
        context.getDrawable(R.drawable.textbook_words_card)!!
            .mutate()
    }
    Box(
        modifier = modifier.drawBehind {
            val canvas = drawContext.canvas
            // The background reaches past the layout bounds by 3dp on each side, 2dp above and 4dp
            // below. For example, at density 2 a 300×400 px box gives bounds (-6, -4, 306, 408);
            // toInt() truncates any fractional pixels.
            val left = (-3).dp.toPx().toInt()
            val top = (-2).dp.toPx().toInt()
            val right = (size.width + 3.dp.toPx()).toInt()
            val bottom = (size.height + 4.dp.toPx()).toInt()
            cardBackground.setBounds(left, top, right, bottom)
            cardBackground.draw(canvas.nativeCanvas)
        }
    ) {
        // The fixed top and bottom padding is applied inside the scroll, so it scrolls together
        // with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 81.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This 40dp spacer balances the 40dp speaker button or spacer on the right, so the
                // word stays centred in the row.
                Spacer(Modifier.width(40.dp))
                // weight(1f, fill = false) lets the word wrap or shrink to leave room for both
                // side slots, without stretching to fill the row.
                Text(
                    text = word.word,
                    modifier = Modifier
                        .widthIn(max = 240.dp)
                        .weight(1f, fill = false),
                    color = Color.Black,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 60.sp
                )
                // The speaker appears only when the card is revealed and audio is enabled.
                // Otherwise a spacer of the same width keeps the row symmetric.
                if (revealed && audioEnabled) {
                    // The `== true` comparison turns a null playback into "not playing".
                    val active = playback?.isPlaying(
                        word,
                        TextbookAudioPart.Word
                    ) == true
                    WordSoundButton(
                        label = "播放单词",
                        playing = active,
                        onClick = { onPronunciation(false) }
                    )
                } else {
                    Spacer(Modifier.width(40.dp))
                }
            }

            if (revealed) {
                Text(
                    text = word.phonetic,
                    color = AppColors.textPrimary.copy(alpha = 0.35f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp
                )
                Text(
                    text = word.definition,
                    modifier = Modifier.padding(
                        start = 24.dp,
                        top = 7.5.dp,
                        end = 24.dp
                    ),
                    color = AppColors.textPrimary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                )
            } else {
                // Stands in for the phonetic and definition while the card is hidden.
                Spacer(Modifier.height(52.5.dp))
            }

            // The divider is decorative, so it has no content description. FillBounds stretches
            // the drawable to the 1dp height. Both paddings come before fillMaxWidth, so the
            // divider fills only the width left after the 36dp side insets.
            Image(
                painterResource(R.drawable.textbook_words_divider),
                null,
                Modifier
                    .padding(horizontal = 36.dp)
                    .padding(top = 24.dp)
                    .fillMaxWidth()
                    .height(1.dp),
                contentScale = ContentScale.FillBounds
            )

            if (revealed) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same 40dp balancing as the word row, here paired with the example's speaker
                    // slot.
                    Spacer(Modifier.width(40.dp))
                    Text(
                        text = word.example,
                        modifier = Modifier.weight(1f, fill = false),
                        color = AppColors.textPrimary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 24.sp
                    )
                    if (audioEnabled) {
                        val active = playback?.isPlaying(
                            word,
                            TextbookAudioPart.Example
                        ) == true
                        // The caller's height(24.dp) comes before the button's own heightIn(min =
                        // 44.dp) in the modifier chain. The outer fixed height wins, so this
                        // button measures 24dp tall, matching the example's line height.
                        WordSoundButton(
                            label = "播放例句",
                            playing = active,
                            modifier = Modifier.height(24.dp),
                            onClick = { onPronunciation(true) }
                        )
                    } else {
                        Spacer(Modifier.width(40.dp))
                    }
                }
                Text(
                    text = word.translation,
                    modifier = Modifier.padding(
                        start = 24.dp,
                        top = 8.dp,
                        end = 24.dp
                    ),
                    color = AppColors.textPrimary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                )
            } else {
                // This full-width prompt is the card's only way to trigger a reveal. It has a 48dp
                // minimum touch height and a Button role so accessibility services announce it as
                // actionable.
                Box(
                    modifier = Modifier
                        .padding(top = 59.dp)
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .appPlainClickable(onClick = onReveal)
                        .semantics { role = Role.Button },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "点击查看详情",
                        color = AppColors.textSecondary,
                        fontSize = 16.sp,
                        lineHeight = 24.sp
                    )
                }
            }
        }

        // The badge is shown only when progress is supplied and total is positive, so a total of 0
        // hides it. For example, current = 3 and total = 20 renders "3/" followed by a lighter
        // "20".
        if (progress != null && progress.total > 0) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .widthIn(min = 72.dp)
                    .height(34.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(
                                Color(0xFFFFDD32),
                                Color(0xFFFFE875)
                            )
                        ),
                        shape = RoundedCornerShape(
                            topEnd = 16.dp,
                            bottomStart = 16.dp
                        )
                    )
                    .clearAndSetSemantics {
                        // clearAndSetSemantics replaces the two Text children's semantics with
                        // this single sentence, so screen readers read the position once instead
                        // of reading the raw fragments.
                        contentDescription =
                            "第${progress.current}个，共${progress.total}个单词"
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${progress.current}/",
                    color = AppColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = progress.total.toString(),
                    color = AppColors.textSecondary,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * The width of 40dp matches the spacers used in both rows, so swapping a button for a spacer does
 * not shift the centred text.
 */
@Composable
private fun WordSoundButton(
    label: String,
    playing: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .width(40.dp)
            .heightIn(min = 44.dp)
            .appPlainClickable(onClick = onClick)
            .semantics {
                // The Box carries the label, the role and the playing state, which is why the
                // Image below passes a null description.
                contentDescription = label
                role = Role.Button
                // stateDescription follows `playing`, so accessibility services announce the play
                // state along with the label.
                stateDescription = if (playing) "播放中" else "未播放"
            },
        contentAlignment = Alignment.Center
    ) {
        Image(
            painterResource(
                if (playing) {
                    // The icon is chosen from `playing` on each recomposition. Nothing in this
                    // card changes it on its own; it updates only when the caller recomposes with
                    // a different playback answer.
                    R.drawable.textbook_words_speaker
                } else {
                    R.drawable.textbook_words_speaker_idle
                }
            ),
            null,
            Modifier.size(16.dp)
        )
    }
}
