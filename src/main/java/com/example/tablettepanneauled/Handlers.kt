/*
 * Keeps HomeFragment and DerouleSoinExpertFragment in step with their countdowns and the panel
 * link. The tick and finish handlers store the milliseconds left and derive the elapsed seconds
 * from the treatment's phases. The connection handlers either toggle the scan overlay or restart a
 * running treatment on the panel. Scan results hand the found device to MainActivity's panel so it
 * can connect.
 */
package com.example.tablettepanneauled

import android.bluetooth.le.ScanResult
import com.example.tablettepanneauled.classes.PhaseObject
import com.example.tablettepanneauled.utils.getTotalTime
import com.example.tablettepanneauled.utils.sendStartToDevice

// Callbacks that the screens run once they are resumed: countdowns, panel connection and scan results.

// When the panel connects while Home counts down a treatment, the panel resumes it in step.
fun handleConnection(connected: Boolean, home: HomeFragment) {
    val treatment = home.runningTreatment
    // All three conditions must hold; a connection while nothing runs sends no frame.
    if (connected && home.startEnCours && treatment != null) {
        sendStartToDevice(home.mainActivity, treatment, home.timeLeft)
    }
}

fun handleTick(home: HomeFragment, millisUntilFinished: Long) {
    home.timeLeft = millisUntilFinished
    home.passageTime = elapsedSeconds(home.runningTreatment?.phases, millisUntilFinished)
}

fun handleFinish(home: HomeFragment) {
    home.timeLeft = 0
    home.passageTime = elapsedSeconds(home.runningTreatment?.phases, 0)
}

fun scanResultUpdate(result: ScanResult, secret: SecretFragment) {
    secret.mainActivity.panel.connect(secret.requireContext(), result.device)
}

fun handleFoundPanel(result: ScanResult, deroule: DerouleSoinExpertFragment) {
    (deroule.requireActivity() as MainActivity).panel.connect(deroule.requireContext(), result.device)
}

fun onConnectedChanged(isConnected: Boolean?, deroule: DerouleSoinExpertFragment) {
    // A null state counts as disconnected and shows the overlay.
    if (isConnected == true) deroule.connexionLayoutGone() else deroule.connexionLayoutVisible()
}

fun updateTimerDisplay(deroule: DerouleSoinExpertFragment, millisUntilFinished: Long) {
    deroule.timeLeft = millisUntilFinished
    deroule.passageTime = elapsedSeconds(deroule.treatmentSelected.phases, millisUntilFinished)
    deroule.setRemainingTime()
}

fun handleTimerFinished(deroule: DerouleSoinExpertFragment) {
    updateTimerDisplay(deroule, 0)
}

/**
 * Elapsed time is the total minus the whole seconds left. Phases of 300 s and 300 s with 450500 ms
 * left give 600 − 450 = 150. Null phases give 0.
 */
private fun elapsedSeconds(phases: List<PhaseObject>?, millisLeft: Long) =
    if (phases == null) 0 else getTotalTime(phases) - (millisLeft / 1000).toInt()
