/*
 * Holds every argument of one ScenarioPracticeSentenceRow call, so Compose can run the row again
 * later with the same values. The constructor only stores them. Invoke passes them back in their
 * original order and adds the composer it is given.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingResult

// Restart lambda that re-invokes the sentence row with its captured arguments on recomposition.
class ScenarioPracticeDetailComponentsLambda4 : Function2<Composer?, Int?, Any?> {
    val firstInt: Int
    val secondInt: Int
    val text: String
    val matchedTokenIds: Set<Int>
    val translation: String
    val isFirst: Boolean
    val isSecond: Boolean
    val isThird: Boolean
    val result: ScenarioPracticeFollowReadingResult
    val items: List<*>
    val onClick: () -> Unit
    val modifier: Modifier
    /**
     * The trailing ints are call flags; only intA is rewritten on restart, while intB and intC go
     * back to the row exactly as captured.
     */
    val intA: Int
    val intB: Int
    val intC: Int

    constructor(
        firstInt: Int,
        secondInt: Int,
        text: String,
        matchedTokenIds: Set<Int>,
        translation: String,
        isFirst: Boolean,
        isSecond: Boolean,
        isThird: Boolean,
        result: ScenarioPracticeFollowReadingResult,
        items: List<*>,
        onClick: () -> Unit,
        modifier: Modifier,
        intA: Int,
        intB: Int,
        intC: Int
    ) {
        this.firstInt = firstInt
        this.secondInt = secondInt
        this.text = text
        this.matchedTokenIds = matchedTokenIds
        this.translation = translation
        this.isFirst = isFirst
        this.isSecond = isSecond
        this.isThird = isThird
        this.result = result
        this.items = items
        this.onClick = onClick
        this.modifier = modifier
        this.intA = intA
        this.intB = intB
        this.intC = intC
    }

    /**
     * The changed argument is ignored; the captured intA has its lowest bit set, which Compose
     * reads as a forced update, and updateChangedFlags adjusts it for the new call so the row runs
     * rather than being skipped.
     */
    override fun invoke(composer: Composer?, changed: Int?): Any? {
        return ScenarioPracticeSentenceRow(
            this.firstInt,
            this.secondInt,
            this.text,
            this.matchedTokenIds,
            this.translation,
            this.isFirst,
            this.isSecond,
            this.isThird,
            this.result,
            this.items,
            this.onClick,
            this.modifier,
            composer,
            updateChangedFlags(this.intA or 1),
            this.intB,
            this.intC
        )
    }
}
