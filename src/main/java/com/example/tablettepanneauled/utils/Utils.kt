package com.example.tablettepanneauled.utils

import android.content.Context
import com.example.tablettepanneauled.MainActivity
import com.example.tablettepanneauled.classes.PhaseObject
import com.example.tablettepanneauled.classes.TreatmentObject
import org.json.JSONArray

// The expert treatments, from the data file shipped with the app.
fun getExpertTreatments(context: Context): List<TreatmentObject> {
    val json = JSONArray(context.assets.open("treatments.json").bufferedReader().use { it.readText() })
    return (0 until json.length()).map { i ->
        val treatment = json.getJSONObject(i)
        val phases = treatment.getJSONArray("phases")
        TreatmentObject(treatment.getInt("ID"), treatment.getString("name"), (0 until phases.length()).map { j ->
            PhaseObject(phases.getJSONObject(j).getInt("duration"), phases.getJSONObject(j).getDouble("power"))
        })
    }
}

fun getExpertTreatment(context: Context, id: Int): TreatmentObject? = getExpertTreatments(context).find { it.ID == id }

// The treatment that runs, or null when none does (id 0).
fun getRunningTreatment(context: Context, id: Int): TreatmentObject? = getExpertTreatment(context, id)

fun getSavedLanguage(context: Context): String =
    context.getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE).getString("language", "fr")!!

// Total duration in seconds.
fun getTotalTime(phases: List<PhaseObject>): Int = phases.sumOf { it.duration }

// Energy of the whole treatment in joules (watts x seconds).
fun getTotalJoule(phases: List<PhaseObject>): Double = phases.sumOf { it.power * it.duration }

// Joules delivered after elapsedSeconds, phase by phase, times the variation factor, at most totalJoule.
fun getDiffJoule(elapsedSeconds: Long, phases: List<PhaseObject>, totalJoule: Double, variation: Float): Double {
    var remaining = elapsedSeconds
    var joules = 0.0
    for (phase in phases) {
        val seconds = minOf(remaining, phase.duration.toLong())
        joules += seconds * phase.power
        remaining -= seconds
    }
    return minOf(joules * variation, totalJoule)
}

// Panel frames: ten values, the second one is the command (1 start, 2 stop, 3 end of care).
fun sendStartToDevice(activity: MainActivity, treatment: TreatmentObject, timeLeft: Long) {
    activity.getPanel().sendPanel1(treatment.ID, 1, (timeLeft / 1000).toInt(), 0, 0, 0, 0, 0, 0, 0)
}

fun sendStopToDevice(activity: MainActivity) {
    activity.getPanel().sendPanel1(0, 2, 0, 0, 0, 0, 0, 0, 0, 0)
}
