/*
 * Plays a looping animated image from a raw resource inside a plain View. setImageResource decodes
 * the image with Movie and records a start time. Each onDraw then picks the frame from the time
 * elapsed since that start, scales the image to cover the view, and calls
 * postInvalidateOnAnimation, so drawing repeats every frame.
 */
package com.zalvoza.translator.features.settings.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.view.View
import kotlin.math.max

internal class GuideGifView(
    context: Context,
) : View(context) {
    private var movie: Movie? = null
    private var startedAtMillis: Long = 0L

    fun setImageResource(resourceId: Int) {
        movie = resources.openRawResource(resourceId).use { inputStream ->
            Movie.decodeStream(inputStream)
        }
        startedAtMillis = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentMovie = movie ?: return
        val movieWidth = currentMovie.width().toFloat()
        val movieHeight = currentMovie.height().toFloat()
        if (movieWidth <= 0f || movieHeight <= 0f || width == 0 || height == 0) return

        // Scale so the animation covers the whole view, centred horizontally.
        val scale = max(width / movieWidth, height / movieHeight)
        val targetWidth = movieWidth * scale
        val targetHeight = movieHeight * scale
        val left = (width - targetWidth) / 2f
        // If the scaled image is taller than the view, it is pinned to the top and cropped at the
        // bottom; otherwise it is centred vertically.
        val top = if (targetHeight > height) {
            0f
        } else {
            (height - targetHeight) / 2f
        }

        canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)
        // The duration is at least 1, so the modulo below never divides by zero. For example, 2500
        // ms elapsed with a 1000 ms animation gives a frame time of 500.
        val duration = currentMovie.duration().coerceAtLeast(1)
        val elapsed = ((SystemClock.uptimeMillis() - startedAtMillis) % duration).toInt()
        currentMovie.setTime(elapsed)
        currentMovie.draw(canvas, 0f, 0f)
        canvas.restore()
        postInvalidateOnAnimation()
    }
}
