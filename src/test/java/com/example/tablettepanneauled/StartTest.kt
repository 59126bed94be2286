/*
 * Runs the start sequence on a 1280×800 landscape configuration. Logo plays its intro, and the end
 * of the video leads to Home. The whole window is then drawn to a PNG, its visible texts are
 * printed, and the text shown when no treatment is running is asserted.
 */
package com.example.tablettepanneauled

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVideoView
import java.io.File

// The README's start command: the app from its launcher intent up to Home, drawn to target/home.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTest {
    @Test
    fun startsOnLogoAndReachesHomeWhenTheVideoEnds() {
        val activity = launchApp()
        val logo = activity.screen as LogoFragment
        val video = logo.requireView().findViewById<VideoView>(R.id.introVideo)
        // The intro must already be playing after launch.
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)

        // Calls the completion listener directly, with no MediaPlayer, to end the video.
        shadowOf(video).onCompletionListener.onCompletion(null)
        idle()
        val home = activity.screen as HomeFragment
        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.btnSoinOff).visibility)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The folder is relative to the working directory and is created if absent.
        File("target").mkdirs()
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = visibleTexts(root)
        println("Screen: ${home.javaClass.simpleName}\n" + texts.joinToString("\n"))
        assertTrue(texts.contains("Aucun soin en cours"))
    }

    /**
     * Walks the view tree depth-first, skipping invisible or gone subtrees. It takes each visible
     * TextView's text, buttons included, without looking inside it.
     */
    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
