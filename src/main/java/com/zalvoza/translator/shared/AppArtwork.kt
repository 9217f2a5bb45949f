/*
 * Each property holds an Int id read from the generated R class, so callers name artwork through
 * this single object instead of raw ids. Deleting or renaming a drawable file breaks the build at
 * its matching line here.
 */
package com.zalvoza.translator.shared

import com.zalvoza.translator.R

/**
 * Centralized artwork registry mapping named images and icons to their
 * Android `res/drawable` resource ids.
 */
object AppArtwork {
    // Icons
    val arrowLeftArrowRight = R.drawable.ic_arrow_left_arrow_right
    val arrowRight = R.drawable.ic_arrow_right
    val arrowUpRightCircle = R.drawable.ic_arrow_up_right_circle
    val battery = R.drawable.ic_battery
    /**
     * Battery, battery charging and battery full are three separate drawables, and nothing here
     * picks one by state.
     */
    val batteryCharging = R.drawable.ic_battery_charging
    val batteryFull = R.drawable.ic_battery_full
    val checkmark = R.drawable.ic_checkmark
    val checkmarkCircle = R.drawable.ic_checkmark_circle
    val checkmarkGreen = R.drawable.ic_checkmark_green
    val chevronLeft = R.drawable.ic_chevron_left
    val exclamationmarkCircle = R.drawable.ic_exclamationmark_circle
    val hash = R.drawable.ic_hash
    val info = R.drawable.ic_info
    /**
     * This sits in the icons group with an ic_ prefix, unlike the onboarding illustrations further
     * down.
     */
    val onboardingFeatureBackground = R.drawable.ic_onboarding_feature_background
    val pin1 = R.drawable.ic_pin1
    val pin2 = R.drawable.ic_pin2
    val pin3 = R.drawable.ic_pin3
    val playFill = R.drawable.ic_play_fill
    val scene = R.drawable.ic_scene
    val scenePractice = R.drawable.ic_scene_practice
    val setting = R.drawable.ic_setting
    val copySn = R.drawable.ic_copy_sn
    val speakerWaveFill = R.drawable.ic_speaker_wave_fill
    val star = R.drawable.ic_star
    val stopFill = R.drawable.ic_stop_fill
    val time = R.drawable.ic_time
    val tips = R.drawable.ic_tips
    val trophy = R.drawable.ic_trophy
    val twoEllipses = R.drawable.ic_two_ellipses
    /**
     * Definition hide and show, and favorite normal and selected, are separate drawables, one for
     * each state.
     */
    val vocabularyDefinitionHide = R.drawable.ic_vocabulary_definition_hide
    val vocabularyDefinitionShow = R.drawable.ic_vocabulary_definition_show
    val vocabularyFavoriteNormal = R.drawable.ic_vocabulary_favorite_normal
    val vocabularyFavoriteSelected = R.drawable.ic_vocabulary_favorite_selected
    val vocabularyBook = R.drawable.ic_vocabulary_book
    val delete = R.drawable.ic_delete
    val xmark = R.drawable.ic_xmark

    // Page backgrounds
    val pageBackground = R.drawable.bg
    /**
     * Property names need not match file names: pageBackground points to bg, while bgScene keeps
     * the file's prefix.
     */
    val vocabularyPageBackground = R.drawable.bg_vocabulary
    val bgScene = R.drawable.bg_scene

    // Illustrations
    val emptyStateBox = R.drawable.empty_state_box
    val logo = R.drawable.logo
    val onboardingBluetoothPermission = R.drawable.onboarding_bluetooth_permission
    val onboardingConnect = R.drawable.onboarding_connect
    /**
     * Features 1 to 5 are separate properties rather than a list, so a sixth would need both a new
     * property and a new drawable.
     */
    val onboardingFeature1 = R.drawable.onboarding_feature_1
    val onboardingFeature2 = R.drawable.onboarding_feature_2
    val onboardingFeature3 = R.drawable.onboarding_feature_3
    val onboardingFeature4 = R.drawable.onboarding_feature_4
    val onboardingFeature5 = R.drawable.onboarding_feature_5
    val onboardingLocationPermission = R.drawable.onboarding_location_permission
    val scenePracticeFail = R.drawable.scene_practice_fail
    val scenePracticeFinish = R.drawable.scene_practice_finish
    val scenePracticeSuccess = R.drawable.scene_practice_success
    val sceneTitle = R.drawable.scene_title
}
