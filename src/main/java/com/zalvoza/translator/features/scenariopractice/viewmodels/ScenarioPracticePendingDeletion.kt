package com.zalvoza.translator.features.scenariopractice.viewmodels

/**
 * The generated scenario a delete confirmation is open for: its id to delete and its title to
 * show in the prompt.
 */
data class ScenarioPracticePendingDeletion(
    val id: String,
    val title: String,
)
