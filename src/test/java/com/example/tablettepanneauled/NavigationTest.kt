/*
 * Robolectric tests of how screens hand state to one another. They cover the five-value state
 * passed through a loop of buttons and the countdown restarting when Home or Contact is shown
 * again. They also cover the contact texts and social links for each appearance mode, and the
 * three prerequisite checks that gate the confirm button.
 */
package com.example.tablettepanneauled

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun buttonsPassTheStateOnWithTheRemainingTimePlus14() {
        val activity = launchApp()
        // Start state: treatment 1, phase 2, 60000 ms left, not started, tramePageSuiv 3.
        var screen = activity.open(R.id.homeFragment, HomeFragmentArgs(1, 2, 60000L, false, 3).toBundle())
        // Each pair is a button to click and the screen that click must lead to; the loop ends
        // back at Home.
        val path = listOf(
            R.id.btnContact to ContactFragment::class, R.id.btnSettingsContact to ParametreFragment::class,
            R.id.btnService to ServiceFragment::class, R.id.btnSecret to SecretFragment::class,
            R.id.btnHomeService to HomeFragment::class)
        for ((step, pair) in path.withIndex()) {
            screen.click(pair.first)
            screen = activity.screen
            assertEquals(pair.second.java, screen.javaClass)
            // Only the remaining time changes, by 14 per hop: the first hop expects 60014 and the
            // fifth expects 60070.
            assertEquals(HomeFragmentArgs(1, 2, 60000L + 14 * (step + 1), false, 3), HomeFragmentArgs.fromBundle(screen.requireArguments()))
        }
    }

    @Test
    fun homeAndContactCountDownAgainWhenReturnedTo() {
        val activity = launchApp()
        for ((destination, leave) in listOf(R.id.homeFragment to R.id.btnContact, R.id.contactFragment to R.id.btnSettingsContact)) {
            // A started treatment with 300000 ms left, so the opened screen is counting down.
            val screen = activity.open(destination, HomeFragmentArgs(1, 0, 300_000L, true, 0).toBundle())
            screen.click(leave)
            activity.navHost.navController.popBackStack()
            // Leaving adds 14 to the time handed on. Staying under 300000 after a second on the
            // returned screen therefore proves that its countdown ran again.
            idle(1_000)
            screen.click(leave)
            assertTrue(HomeFragmentArgs.fromBundle(activity.screen.requireArguments()).timeLeftEnCours < 300_000L)
        }
    }

    @Test
    fun contactShowsItsTextsAndOpensItsLinksPerAppearanceMode() {
        val app = RuntimeEnvironment.getApplication()
        // Started intents must now resolve to a known activity, which is why the two viewers are
        // registered first.
        shadowOf(app).checkActivities(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        installViewer("org.example.browser")
        installViewer("com.instagram.android")
        // commit writes synchronously, so the screen launched next reads this mode.
        prefs().edit().putString("appearance_mode", "futura_contour").commit()
        var contact = launchApp().open(R.id.contactFragment, ContactFragmentArgs(0, 0, 0L, false, 0).toBundle())
        assertEquals("Beispiel Firma AG", (contact.view(R.id.textNameContact) as TextView).text)
        contact.click(R.id.btnInstagram)
        var intent = shadowOf(app).nextStartedActivity
        // With its app installed, the Instagram link is aimed at that app's package.
        assertEquals("com.instagram.android" to "https://www.instagram.com/brand_one/?hl=de", intent.`package` to intent.dataString)
        contact.click(R.id.btnFacebook)
        intent = shadowOf(app).nextStartedActivity
        // The Facebook link carries no package, so any https handler may open it.
        assertNull(intent.`package`)
        assertEquals("https://www.facebook.com/p/BrandOne-000000000000001/?locale=de_DE", intent.dataString)

        prefs().edit().putString("appearance_mode", "eva_led").commit()
        contact = launchApp().open(R.id.contactFragment, ContactFragmentArgs(0, 0, 0L, false, 0).toBundle())
        // The default mode shows a name taken from the string resources instead of a literal.
        assertEquals(app.getString(R.string.bfp_electronique), (contact.view(R.id.textNameContact) as TextView).text)
        contact.click(R.id.btnFacebook)
        assertEquals("https://www.facebook.com/profile.php?id=000000000000002", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun exigencesShowsConfirmOnlyWhenAllThreeChecksAreDone() {
        val activity = launchApp()
        val exigences = activity.open(R.id.exigencesExpertFragment, ExigencesExpertFragmentArgs(2).toBundle())
        val confirm = exigences.view(R.id.btnValideExigenceConfirm)
        exigences.click(R.id.lunettes)
        exigences.click(R.id.nettoyage)
        // Two of the three checks are not enough to show confirm.
        assertEquals(View.GONE, confirm.visibility)
        exigences.click(R.id.consentement)
        assertEquals(View.VISIBLE, confirm.visibility)
        // Once all three are checked, confirm appears and the non-confirm button hides.
        assertEquals(View.GONE, exigences.view(R.id.btnValideExigenceNonConfirm).visibility)
        // Undoing the cleaning check hides confirm again and shows its checkbox once more.
        exigences.click(R.id.nettoyageValid)
        assertEquals(View.GONE, confirm.visibility)
        assertEquals(View.VISIBLE, exigences.view(R.id.nettoyage).visibility)
        exigences.click(R.id.nettoyage)
        exigences.click(R.id.btnValideExigenceConfirm)
        // Confirming opens the running screen with the treatment ID 2 that was passed in.
        assertEquals(2, DerouleSoinExpertFragmentArgs.fromBundle((activity.screen as DerouleSoinExpertFragment).requireArguments()).iDTreatment)
    }

    /**
     * Registers an activity named pkg.View with a VIEW filter for https data, so link intents for
     * that package resolve.
     */
    private fun installViewer(pkg: String) {
        val component = ComponentName(pkg, "$pkg.View")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }
}
