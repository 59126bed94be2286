/*
 * Tests the secret settings screen and the settings applied at startup. A code typed into the
 * number field reveals four menus loaded from the saved preferences, and switches and radio
 * buttons write their values back. The appearance choice recolours the action bar and changes
 * which launcher is enabled, and a serial number is saved trimmed. The logo screen applies the
 * saved language and picks the saved mode's video. Helpers open the secret screen with an empty
 * state and type a code, then let queued work run.
 */
package com.example.tablettepanneauled

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.VideoView
import androidx.core.content.ContextCompat
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Takes an existing activity when a test must also inspect that activity.
     */
    private fun openSecret(activity: MainActivity = launchApp()) =
        activity.open(R.id.secretFragment, SecretFragmentArgs(0, 0, 0L, false, 0).toBundle()) as SecretFragment

    private fun enterCode(secret: SecretFragment, code: String) {
        (secret.view(R.id.editTextNumber) as EditText).setText(code)
        idle()
    }

    private fun checked(secret: SecretFragment, id: Int) = (secret.view(id) as SwitchMaterial).isChecked

    @Test
    fun theCodeRevealsTheMenusLoadedWithTheSavedValues() {
        // These values are saved before launch so the revealed controls start from them.
        prefs().edit().putString("mode", "long").putString("modedev", "ON").putBoolean("quiz_enabled", false)
            .putString("appearance_mode", "futura_contour").commit()
        val secret = openSecret()
        enterCode(secret, "934294")
        // A wrong code leaves the menus hidden.
        assertEquals(View.GONE, secret.view(R.id.tab_mode_soin).visibility)
        enterCode(secret, "934293")
        for (menu in listOf(R.id.tab_mode_soin, R.id.tab_mode_dev, R.id.tab_mode_quiz, R.id.tab_mode_appearance)) {
            assertEquals(View.VISIBLE, secret.view(menu).visibility)
        }
        // mode long and modedev ON show as checked, and quiz_enabled false shows as unchecked.
        assertEquals(listOf(true, true, false), listOf(R.id.switch_mode, R.id.switch_mode_dev, R.id.switch_mode_quiz).map { checked(secret, it) })
        assertTrue((secret.view(R.id.radio_mode_futura_contour) as RadioButton).isChecked)
    }

    @Test
    fun switchesSaveTheirModes() {
        val secret = openSecret()
        enterCode(secret, "934293")
        // Starting from unsaved defaults, one click on each switch must store long, ON and false.
        listOf(R.id.switch_mode, R.id.switch_mode_dev, R.id.switch_mode_quiz).forEach { secret.click(it) }
        assertEquals(listOf("long", "ON", false), listOf(prefs().getString("mode", null), prefs().getString("modedev", null), prefs().getBoolean("quiz_enabled", true)))
        // A second click on the mode switch flips it back to short.
        secret.click(R.id.switch_mode)
        assertEquals("short", prefs().getString("mode", null))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceSavesTheModeBrandsTheAppAndEnablesOneLauncher() {
        val activity = launchApp()
        val secret = openSecret(activity)
        enterCode(secret, "934293")
        val pm = activity.packageManager
        val launchers = listOf("MainActivity", "MainActivityAuraDerm").map { ComponentName(activity, "com.example.tablettepanneauled.$it") }
        // Each row holds the radio to click, the saved mode, the expected activity title and the
        // index of the launcher that must be enabled.
        for ((radio, mode, title, launcher) in listOf(
            listOf(R.id.radio_mode_futura_contour, "futura_contour", "AuraDerm", 1),
            listOf(R.id.radio_mode_eva_led, "eva_led", activity.getString(R.string.app_name), 0))) {
            secret.click(radio as Int)
            assertEquals(mode, prefs().getString("appearance_mode", null))
            assertEquals(title, activity.title)
            // The bar is drawn into a bitmap, and pixel (1, 1) must match the mode's colour as
            // MainActivity.updateAppBranding sets it.
            val bar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
            val bitmap = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)
            bar.draw(Canvas(bitmap))
            assertEquals(ContextCompat.getColor(activity, if (mode == "eva_led") R.color.eva_led else R.color.futura_contour), bitmap.getPixel(1, 1))
            // Only the chosen launcher is enabled; the other is disabled.
            assertEquals(launchers.indices.map { if (it == launcher) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED },
                launchers.map { pm.getComponentEnabledSetting(it) })
        }
    }

    @Test
    fun aSerialNumberIsSavedWhenNotBlankAndTheScreenGoesBackToService() {
        val activity = launchApp()
        var secret = openSecret(activity)
        (secret.view(R.id.editNumeroSerie) as EditText).setText("   ")
        // Blank input saves nothing but still returns to Service.
        secret.click(R.id.btnValiderNumeroSerie)
        assertNull(prefs().getString("numero_serie", null))
        assertTrue(activity.screen is ServiceFragment)
        activity.screen.click(R.id.btnSecret)
        secret = activity.screen as SecretFragment
        (secret.view(R.id.editNumeroSerie) as EditText).setText(" 1234-5678 ")
        secret.click(R.id.btnValiderNumeroSerie)
        // Surrounding spaces are trimmed before saving.
        assertEquals("1234-5678", prefs().getString("numero_serie", null))
        assertTrue(activity.screen is ServiceFragment)
    }

    @Test
    fun serialNumberFormatIsFourDigitsDashFourDigits() {
        val secret = openSecret()
        assertTrue(secret.verifierFormatNumeroSerie("1234-5678"))
        for (wrong in listOf("12345678", "1234-56789", "123-5678", "abcd-efgh", " 1234-5678")) {
            // The check itself does not trim, so a leading space fails, as do a missing dash,
            // letters or wrong digit counts.
            assertFalse(wrong, secret.verifierFormatNumeroSerie(wrong))
        }
    }

    @Test
    fun logoAppliesTheSavedLanguageAndPlaysTheVideoOfTheSavedMode() {
        prefs().edit().putString("language", "en").putString("appearance_mode", "futura_contour").commit()
        val activity = launchApp()
        // The saved language becomes both the default locale and the locale of the activity's
        // resources.
        assertEquals("en", Locale.getDefault().language)
        assertEquals("en", activity.resources.configuration.locales[0].language)
        val video = activity.screen.view(R.id.introVideo) as VideoView
        // The video path joins the package name with the raw resource of the saved mode.
        assertEquals("android.resource://com.example.tablettepanneauled/${R.raw.intro_futura_contour}", shadowOf(video).videoPath)
    }
}
