/*
 * Routes the main flow can open over the Expression home; a null route means the home screen.
 */
package com.zalvoza.translator.app

internal sealed class TranslatorAppMainRoute {
    data object Settings : TranslatorAppMainRoute()
    data object ScenarioPractice : TranslatorAppMainRoute()
    data object VocabularyBook : TranslatorAppMainRoute()
}
