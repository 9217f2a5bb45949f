/*
 * Maps the scenario-practice screens' backgrounds, finish dialog and icon onto shared AppArtwork
 * resource IDs.
 */
package com.zalvoza.translator.features.scenariopractice.components

import com.zalvoza.translator.shared.AppArtwork

object ScenarioPracticeArtwork {
    val listPageBackgroundResId: Int = AppArtwork.bgScene
    val detailPageBackgroundResId: Int = AppArtwork.pageBackground
    val finishDialogResId: Int = AppArtwork.scenePracticeFinish
    val scenePracticeIconResId: Int = AppArtwork.scenePractice
}
