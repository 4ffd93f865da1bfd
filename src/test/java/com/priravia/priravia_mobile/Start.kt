/*
 * Follows whichever activity the manifest marks as launcher, so the run reflects the real entry
 * point rather than a fixed class.
 */
package com.priravia.priravia_mobile

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start (not a test): launches the manifest's launcher activity as Android does and prints its channels. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the !!
        // then fails the run.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(launcher, intent).setup()
        for (channel in notificationManager.notificationChannels) {
            println("channel ${channel.id}: ${channel.name} (importance ${channel.importance})")
        }
    }
}
