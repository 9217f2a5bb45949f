package com.zalvoza.translator.features.scenariopractice.components.detail

/**
 * A point in px, as the path helpers give it after converting a DpPoint with the density.
 */
internal data class PxPoint(val x: Float, val y: Float)
