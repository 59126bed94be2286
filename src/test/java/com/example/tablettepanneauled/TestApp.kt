/*
 * Test helpers that boot the app under Robolectric, reach the current navigation screen, jump
 * straight to a destination and click views. Each step that can post work ends with idle(), so
 * navigation and handlers have run before a test reads the screen.
 */
package com.example.tablettepanneauled

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Starts the app as the launcher does: the activity that answers the launcher intent.
fun launchApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single() throws unless exactly one activity in the package answers the launcher intent;
    // targetActivity is set when that entry is an alias.
    val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(info.targetActivity ?: info.name) as Class<out Activity>
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
    idle()
    return activity
}

/**
 * Moves the paused main looper's clock forward by millis and runs every task due by then; with 0
 * it runs only what is already due.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.navHost get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

/**
 * Throws if the nav host has no primary navigation fragment yet.
 */
val MainActivity.screen: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

// Opens a screen directly with its navigation arguments.
fun MainActivity.open(destination: Int, args: Bundle? = null): Fragment {
    navHost.navController.navigate(destination, args)
    idle()
    return screen
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("com.bfpresearch.tabletteled.preferences", 0)

fun Fragment.view(id: Int): android.view.View = requireView().findViewById(id)

fun Fragment.click(id: Int) {
    view(id).performClick()
    idle()
}
