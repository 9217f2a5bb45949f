/*
 * Lays out a tokenized presentation as a wrapping flow of word tokens, each of which can be
 * tapped, highlighted when selected, and marked with dots drawn under it. The AppTextStyle
 * overload only unpacks the style and calls the TextStyle overload. That overload asks
 * TokenizedTextRenderer for tokens and falls back to one plain Text when it gets null. Otherwise
 * TokenFlowLayout wraps one WordTokenText per token. Each WordTokenText renders its leading text,
 * core and trailing text, and only a decoratable core goes through DecoratableTokenText and
 * TokenDecoration. The optional minLineHeight is applied at every level through the private
 * modifier helper.
 */
package com.zalvoza.translator.shared.text

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.shared.AppTextStyle
import com.zalvoza.translator.shared.appPlainClickable

import kotlin.math.floor
import kotlin.math.max

@Composable
fun TokenizedText(
    presentation: TokenizedTextPresentation,
    textStyle: AppTextStyle,
    textColor: Color,
    decorationStyle: TokenDecorationStyle,
    modifier: Modifier = Modifier,
    selectedTokenID: Int? = null,
    selectedTokenBackgroundColor: Color = Color.Transparent,
    onWordTap: ((WordToken) -> Unit)? = null
) {
  // Only the numeric value of lineHeight is kept and is treated as dp, so a lineHeight of 20
  // becomes a minimum height of 20.dp.
  TokenizedText(
      presentation = presentation,
      textStyle = textStyle.textStyle,
      minLineHeight = textStyle.lineHeight.value.dp,
      textColor = textColor,
      decorationStyle = decorationStyle,
      modifier = modifier,
      selectedTokenID = selectedTokenID,
      selectedTokenBackgroundColor = selectedTokenBackgroundColor,
      onWordTap = onWordTap)
}

@Composable
fun TokenizedText(
    presentation: TokenizedTextPresentation,
    textStyle: TextStyle,
    minLineHeight: Dp? = null,
    textColor: Color,
    decorationStyle: TokenDecorationStyle,
    modifier: Modifier = Modifier,
    selectedTokenID: Int? = null,
    selectedTokenBackgroundColor: Color = Color.Transparent,
    onWordTap: ((WordToken) -> Unit)? = null
) {
  val tokens = TokenizedTextRenderer.tokens(presentation)

  // With no token list, the whole plainText is shown as one centered Text that keeps the minimum
  // height, and there is no tapping, selection or decoration.
  if (tokens == null) {
    Box(
        modifier = modifier.then(minLineHeight?.let { Modifier.heightIn(min = it) } ?: Modifier),
        contentAlignment = Alignment.Center) {
          Text(text = presentation.plainText, color = textColor, style = textStyle)
        }
    return
  }

  TokenFlowLayout(
      itemSpacing = decorationStyle.tokenSpacing,
      lineSpacing = decorationStyle.lineSpacing,
      modifier = modifier) {
        // A token is selected only when selectedTokenID is non-null and equals token.id, so
        // passing null leaves every token unhighlighted.
        tokens.forEach { token ->
          WordTokenText(
              token = token,
              style = textStyle,
              minLineHeight = minLineHeight,
              textColor = textColor,
              decorationStyle = decorationStyle,
              selected = selectedTokenID != null && token.id == selectedTokenID,
              selectedBackgroundColor = selectedTokenBackgroundColor,
              onWordTap = onWordTap)
        }
      }
}

@Composable
private fun TokenFlowLayout(
    itemSpacing: Dp,
    lineSpacing: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
  // The policy is remembered on both spacings, so a new one is built only when a spacing changes.
  val measurePolicy =
      remember(itemSpacing, lineSpacing) {
        MeasurePolicy { measurables, constraints ->
          val itemSpacingPx = itemSpacing.roundToPx()
          val lineSpacingPx = lineSpacing.roundToPx()
          val maxLineWidth = constraints.maxWidth
          // Children are measured with unbounded width so each token keeps its natural width and
          // never wraps inside itself. Wrapping happens only between tokens. The caller's
          // maxHeight still applies.
          val innerConstraints = constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE, minHeight = 0)
          val placeables = measurables.map { it.measure(innerConstraints) }

          val itemPositions = ArrayList<Pair<Int, Int>>(placeables.size)
          var currentLineWidth = 0
          var contentWidth = 0
          var currentLineHeight = 0
          var currentLineTop = 0

          // Start a new line when the next item would exceed the available width.
          placeables.forEach { placeable ->
            val wouldOverflow =
                currentLineWidth > 0 && currentLineWidth + placeable.width > maxLineWidth
            // The currentLineWidth > 0 check keeps a token wider than maxLineWidth from leaving an
            // empty line before it, so it sits alone on its own line. With maxWidth 100, spacing 8
            // and items 50 and 30, the width is already 96, so a 10-wide item (106) wraps.
            if (wouldOverflow) {
              // currentLineWidth still includes the spacing after the last item, so that spacing
              // is subtracted here. Items of 50 and 30 with spacing 8 give 96 and a real line
              // width of 88.
              contentWidth = maxOf(contentWidth, currentLineWidth - itemSpacingPx)
              // The next line starts below the tallest item on the finished line, plus
              // lineSpacing.
              currentLineTop += currentLineHeight + lineSpacingPx
              currentLineWidth = 0
              currentLineHeight = 0
            }

            itemPositions += currentLineWidth to currentLineTop
            currentLineWidth += placeable.width + itemSpacingPx
            currentLineHeight = maxOf(currentLineHeight, placeable.height)
          }

          if (currentLineWidth > 0) {
            contentWidth = maxOf(contentWidth, currentLineWidth - itemSpacingPx)
          }

          // When the width is bounded the layout fills maxWidth, and it shrinks to the widest line
          // only when the width is unbounded. coerceIn keeps the result inside the incoming
          // constraints.
          val layoutWidth =
              if (constraints.maxWidth != Int.MAX_VALUE) {
                constraints.maxWidth
              } else {
                contentWidth
              }.coerceIn(constraints.minWidth, constraints.maxWidth)
          // No tokens gives a height of 0 before the minHeight clamp.
          val measuredHeight = if (placeables.isEmpty()) 0 else currentLineTop + currentLineHeight
          val layoutHeight = measuredHeight.coerceIn(constraints.minHeight, constraints.maxHeight)

          // itemPositions is filled in the same order as placeables, so an index matches a child
          // to its position. placeRelative mirrors x in right-to-left layouts.
          layout(layoutWidth, layoutHeight) {
            placeables.forEachIndexed { index, placeable ->
              val (x, y) = itemPositions[index]
              placeable.placeRelative(x, y)
            }
          }
        }
      }

  Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}

@Composable
private fun WordTokenText(
    token: WordToken,
    style: TextStyle,
    minLineHeight: Dp?,
    textColor: Color,
    decorationStyle: TokenDecorationStyle,
    selected: Boolean,
    selectedBackgroundColor: Color,
    onWordTap: ((WordToken) -> Unit)?
) {
  // Only the core text can take taps, selection and markers. The leading and trailing text sit
  // beside it, centered vertically.
  Row(
      modifier = modifier(minLineHeight),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically) {
        if (token.leadingText.isNotEmpty()) {
          PlainTokenText(token.leadingText, style, minLineHeight, textColor)
        }

        if (token.isDecoratable) {
          DecoratableTokenText(
              token = token,
              style = style,
              minLineHeight = minLineHeight,
              textColor = textColor,
              decorationStyle = decorationStyle,
              selected = selected,
              selectedBackgroundColor = selectedBackgroundColor,
              onWordTap = onWordTap)
        } else {
          PlainTokenText(token.text, style, minLineHeight, textColor)
        }

        if (token.trailingText.isNotEmpty()) {
          PlainTokenText(token.trailingText, style, minLineHeight, textColor)
        }
      }
}

@Composable
private fun PlainTokenText(
    text: String,
    style: TextStyle,
    minLineHeight: Dp?,
    textColor: Color
) {
  Box(
      modifier = modifier(minLineHeight),
      contentAlignment = Alignment.Center) {
        Text(text = text, color = textColor, style = style)
      }
}

@Composable
private fun DecoratableTokenText(
    token: WordToken,
    style: TextStyle,
    minLineHeight: Dp?,
    textColor: Color,
    decorationStyle: TokenDecorationStyle,
    selected: Boolean,
    selectedBackgroundColor: Color,
    onWordTap: ((WordToken) -> Unit)?
) {
  // The callback gets the whole WordToken, and taps are added only when a callback exists.
  val tapModifier =
      if (onWordTap != null) {
        Modifier.appPlainClickable(onClick = { onWordTap(token) })
      } else {
        Modifier
      }
  val highlightModifier =
      if (selected) {
        Modifier.background(selectedBackgroundColor, RoundedCornerShape(4.dp))
      } else {
        Modifier
      }

  // The minimum height comes first, then the rounded highlight background, then the click
  // handling, so the tap area and the highlight cover the same box.
  Box(
      modifier =
          modifier(minLineHeight)
              .then(highlightModifier)
              .then(tapModifier),
      contentAlignment = Alignment.Center) {
        Text(text = token.text, color = textColor, style = style)
        // matchParentSize sizes the canvas to the box that the Text defines without changing that
        // size, so the markers span the word's width.
        TokenDecoration(style = decorationStyle, modifier = Modifier.matchParentSize())
      }
}

@Composable
private fun TokenDecoration(style: TokenDecorationStyle, modifier: Modifier = Modifier) {
  Canvas(modifier = modifier) {
    val markerSize = style.markerSize.toPx()
    val markerSpacing = style.markerSpacing.toPx()
    val radius = markerSize / 2f
    // The marker's bottom edge sits at the box bottom, shifted down by markerVerticalOffset. With
    // height 24, markerSize 4 and offset 0, the center is at 22 and the dot spans 20 to 24.
    val centerY = size.height - markerSize + style.markerVerticalOffset.toPx() + radius

    when (style.markerMode) {
      TokenDecorationStyle.MarkerMode.SingleDot -> {
        drawCircle(
            color = style.markerColor,
            radius = radius,
            center = Offset(x = size.width / 2f, y = centerY))
      }

      TokenDecorationStyle.MarkerMode.MultipleDots -> {
        val cellWidth = markerSize + markerSpacing
        // Width plus one spacing is divided into cells so that n dots need n-1 gaps. With width
        // 30, size 4 and spacing 2, the cell is 6, floor(32/6) gives 5 dots, the group is 28 wide
        // and startX is 1. At least one dot is drawn even for very narrow words.
        val dotCount = max(1, floor((size.width + markerSpacing) / cellWidth).toInt())
        val groupWidth = dotCount * markerSize + max(0, dotCount - 1) * markerSpacing
        // startX is clamped at 0, so a group wider than the word overflows to the right and is
        // never cut on the left.
        val startX = max(0f, (size.width - groupWidth) / 2f)

        repeat(dotCount) { index ->
          drawCircle(
              color = style.markerColor,
              radius = radius,
              center = Offset(x = startX + cellWidth * index + radius, y = centerY))
        }
      }
    }
  }
}

/**
 * An empty Modifier is returned when minLineHeight is null, so the content keeps its natural
 * height.
 */
private fun modifier(minLineHeight: Dp?): Modifier = if (minLineHeight != null) {
    Modifier.heightIn(min = minLineHeight)
} else {
    Modifier
}
