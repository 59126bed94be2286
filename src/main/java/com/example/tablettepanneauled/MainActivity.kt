package com.example.tablettepanneauled

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bfpresearch.softmesobox.classes.device.GenericDevice
import java.util.Locale

// Hosts the navigation graph (LogoFragment first) and the connection to the LED panel.
class MainActivity : AppCompatActivity() {
    @JvmField
    val panel = GenericDevice()

    fun getPanel(): GenericDevice = panel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        updateAppBranding(preferences().getString("appearance_mode", "eva_led")!!)
    }

    // Asks for the Bluetooth permissions that scanning for and connecting to the panel need.
    fun init() {
        val missing = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
        }
    }

    // Applies a language code ("fr", "en", ...) to the app's resources without recreating the activity.
    @Suppress("DEPRECATION")
    fun changeLanguage(language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        for (res in listOf(resources, applicationContext.resources)) {
            res.configuration.setLocale(locale)
            res.updateConfiguration(res.configuration, res.displayMetrics)
        }
    }

    fun updateAppBranding(appearanceMode: String) {
        val color = if (appearanceMode == "futura_contour") R.color.futura_contour else R.color.eva_led
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, color)))
    }

    // Power variation in percent, 100 when none was saved.
    fun getPowerVariation(): Float = preferences().getFloat("power_variation", 100f)

    private fun preferences() = getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
}
