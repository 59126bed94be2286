/*
 * Robolectric tests of the treatment screens and of the time and joule helpers behind them. Screen
 * tests launch the app, open a destination directly, then advance the main looper clock with idle
 * to drive the countdown.
 */
package com.example.tablettepanneauled

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tablettepanneauled.classes.PhaseObject
import com.example.tablettepanneauled.utils.getDiffJoule
import com.example.tablettepanneauled.utils.getRunningTreatment
import com.example.tablettepanneauled.utils.getTotalJoule
import com.example.tablettepanneauled.utils.getTotalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TreatmentTest {
    private fun text(deroule: DerouleSoinExpertFragment, id: Int) = (deroule.view(id) as TextView).text.toString()

    private fun openDeroule(activity: MainActivity, id: Int) =
        activity.open(R.id.derouleSoinExpertFragment, DerouleSoinExpertFragmentArgs(id, 0, 4, id).toBundle()) as DerouleSoinExpertFragment

    @Test
    fun expertHomeListsTheTreatmentsAndOpensExigencesForTheOneChosen() {
        val activity = launchApp()
        val home = activity.open(R.id.homeFragment, HomeFragmentArgs(0, 0, 0L, false, 0).toBundle())
        home.click(R.id.btnExpert)
        val list = activity.screen.view(R.id.listTreatments) as LinearLayout
        assertEquals(listOf("Régénération", "Éclat", "Cicatrisation"), (0 until list.childCount).map { (list.getChildAt(it) as Button).text.toString() })
        // Child 1 is the second button, Éclat, and it leads to treatment 2, so list position plus
        // one gives the id.
        list.getChildAt(1).performClick()
        idle()
        assertEquals(2, ExigencesExpertFragmentArgs.fromBundle((activity.screen as ExigencesExpertFragment).requireArguments()).treatment)
    }

    @Test
    fun derouleShowsTheTreatmentAndCountsDownUntilStopped() {
        val activity = launchApp()
        val deroule = openDeroule(activity, 2)
        assertEquals("Éclat", text(deroule, R.id.nameTreatmentInTreatment))
        assertEquals(activity.getString(R.string.remainingTime, 15L, 0L), text(deroule, R.id.tvTime))
        // The 15:00 and 19500.00 match the 900 s and 19500 J that the phase list in
        // totalsAndDeliveredJoulesFollowThePhases gives.
        assertEquals(String.format("%.2f", 19500.0), text(deroule, R.id.puissJ))

        deroule.click(R.id.btnStart1Soin)
        idle(9_950)
        assertEquals(activity.getString(R.string.remainingTime, 14L, 50L), text(deroule, R.id.tvTime))
        // Ten seconds inside a 15 J-per-second phase take 10 × 15 = 150 J off the total.
        assertEquals(String.format("%.2f", 19500.0 - 10 * 15), text(deroule, R.id.puissJ))
        deroule.click(R.id.btnStop1Soin)
        assertEquals(View.VISIBLE, deroule.view(R.id.btnStart1Soin).visibility)
        val left = deroule.timeLeft
        idle(5_000)
        // Five more seconds after stop leave timeLeft unchanged, so the countdown no longer ticks.
        assertEquals(left, deroule.timeLeft)
    }

    @Test
    fun quittingAStartedTreatmentBringsHomeItsRunningCountdown() {
        val activity = launchApp()
        val deroule = openDeroule(activity, 1)
        deroule.click(R.id.btnStart1Soin)
        idle(2_000)
        // Home asks for confirmation first; the yes button returns to HomeFragment with the
        // treatment id and a running flag.
        deroule.click(R.id.btnHomeSoinExpert)
        deroule.click(R.id.btnExpertOuiQuit)
        val home = activity.screen as HomeFragment
        val args = HomeFragmentArgs.fromBundle(home.requireArguments())
        assertEquals(1 to true, args.IDTreatment to args.startEnCours)
        assertEquals(View.VISIBLE, home.view(R.id.btnSoin1).visibility)
        assertEquals(View.GONE, home.view(R.id.btnSoinOff).visibility)
        idle(3_000)
        // About five seconds have passed since start, and the window sits about that far below 600
        // 000 ms, leaving room for tick timing.
        assertTrue(home.timeLeft in 594_000L..595_100L)
        assertEquals(6, home.passageTime)
    }

    @Test
    fun remainingTimeTakesTheHourFormatPastAnHour() {
        val activity = launchApp()
        // Treatment 3 shows 1 h 05 min 00 s, so the string with hours is used.
        assertEquals(activity.getString(R.string.remainingTimeHour, 1L, 5L, 0L), text(openDeroule(activity, 3), R.id.tvTime))
    }

    @Test
    fun totalsAndDeliveredJoulesFollowThePhases() {
        val phases = listOf(PhaseObject(300, 15.0), PhaseObject(600, 25.0))
        assertEquals(900, getTotalTime(phases))
        assertEquals(19500.0, getTotalJoule(phases), 0.0)
        // At 300 s the first phase is complete: 300 × 15 = 4500 J.
        assertEquals(4500.0, getDiffJoule(300, phases, 19500.0, 1f), 0.0)
        assertEquals(4500.0 + 100 * 25, getDiffJoule(400, phases, 19500.0, 1f), 0.0)
        assertEquals(19500.0, getDiffJoule(2000, phases, 19500.0, 1f), 0.0)
        // The factor scales the result: 7000 × 0.5 = 3500.
        assertEquals(7000.0 * 0.5, getDiffJoule(400, phases, 19500.0, 0.5f), 0.0)
        // At 800 s the raw value is 4500 + 500 × 25 = 17000, and × 1.5 gives 25500, which is
        // capped at the 19500 total.
        assertEquals(19500.0, getDiffJoule(800, phases, 19500.0, 1.5f), 0.0)
    }

    @Test
    fun noRunningTreatmentForZeroOrAnUnknownId() {
        val context = RuntimeEnvironment.getApplication()
        // Both give null; id 3 is the third entry of the expert list.
        assertNull(getRunningTreatment(context, 0))
        assertNull(getRunningTreatment(context, 99))
        assertEquals("Cicatrisation", getRunningTreatment(context, 3)!!.name)
    }
}
