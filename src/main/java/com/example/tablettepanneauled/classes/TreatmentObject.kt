package com.example.tablettepanneauled.classes

// A treatment run on the panel: its phases follow one another.
data class TreatmentObject(val ID: Int, val name: String, val phases: List<PhaseObject>?)

// One phase: its duration in seconds and the panel's power in watts.
data class PhaseObject(val duration: Int, val power: Double)
