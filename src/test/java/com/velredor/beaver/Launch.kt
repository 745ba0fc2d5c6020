package com.velredor.beaver

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and prints what is on screen once it has
 * settled. The README's start command runs it; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val started = mutableListOf<Intent>()
        settle {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started.add(it) }
            started.any { it.component != null } || ShadowAlertDialog.getLatestAlertDialog() != null
        }
        println("screen: foreground ${activity.javaClass.name}")
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { b -> it.getButton(b).text }
            println("screen: dialog \"${shadowOf(it).title}\" buttons $buttons")
        }
        started.asReversed().forEach { println("screen: started ${it.component?.className ?: it.action}") }
    }
}

/** Runs the main looper, as the device's would, until [done] or ten seconds have passed. */
fun settle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > deadline) return
        Thread.sleep(20)
    }
}
