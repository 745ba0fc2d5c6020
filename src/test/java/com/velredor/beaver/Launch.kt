package com.velredor.beaver

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and prints what is on screen once it has
 * settled. The README's start command runs it; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val activity = startFromLauncher().get()
        println("screen: foreground ${activity.javaClass.name}")
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { b -> it.getButton(b).text }
            println("screen: dialog \"${shadowOf(it).title}\" buttons $buttons")
        }
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()
            .forEach { println("screen: started ${it.component?.className ?: it.action}") }
    }
}

/**
 * Starts the activity that the manifest names MAIN/LAUNCHER, as Android does, then runs the main looper as the device's
 * would until the app has settled (a dialog shows, or it starts an activity of its own) or ten seconds have passed.
 */
fun startFromLauncher(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(activityClass, intent).setup()
    val deadline = System.currentTimeMillis() + 10_000
    while (ShadowAlertDialog.getLatestAlertDialog() == null && shadowOf(app).peekNextStartedActivity()?.component == null &&
        System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return controller
}
