/*
 * Robolectric tests that launch MainActivity and check what it sets up and how it answers its
 * method channels. Channel calls go through the engine's binaryMessenger, which calls the
 * registered handler directly, so a handler that answers at once has filled the Reply before call
 * returns. The ringing state comes from ringingCall, so each test checks that an action stops the
 * latest MediaPlayer and clears every notification.
 */
package com.priravia.priravia_mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup takes the activity through create, start and resume, so configureFlutterEngine has
     * registered every channel handler before a test calls one.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * flutterEngine is set in onCreate, so it is non-null once launch returns; an unregistered
     * channel name makes getValue throw instead of replying.
     */
    private fun call(activity: MainActivity, channel: String, method: String, arguments: Any? = null) =
        Reply().also { activity.flutterEngine!!.dartExecutor.binaryMessenger.invoke(channel, method, arguments, it) }

    private fun install(activity: MainActivity, filePath: String?) =
        call(activity, "com.priravia.mobile/app_update", "installApk", mapOf("filePath" to filePath))

    @Test
    fun launchSetsUpChannelsAndClearsTheCall() {
        // A channel with the old id lets the test see launch delete it while it creates the _v2
        // channel.
        notificationManager.createNotificationChannel(
            NotificationChannel("priravia_calls_channel", "old", NotificationManager.IMPORTANCE_HIGH))
        val players = ringingCall()
        // Notification 42 is also passed as the launch intent's notification_id, so the final
        // empty check covers both it and the call's 9991.
        notificationManager.notify(42, Notification.Builder(app, "priravia_chat_channel")
            .setSmallIcon(android.R.drawable.sym_def_app_icon).build())

        val activity = launch(Intent().putExtra("notification_id", 42)).get()

        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        val calls = notificationManager.getNotificationChannel("priravia_calls_channel_v2")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.importance)
        assertTrue(calls.shouldVibrate())
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), calls.sound)
        assertEquals(Notification.VISIBILITY_PUBLIC, calls.lockscreenVisibility)
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            notificationManager.getNotificationChannel("priravia_chat_channel").importance)
        assertTrue(shadowOf(notificationManager).isChannelDeleted("priravia_calls_channel"))
        assertFalse(players.last().isPlaying)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun answerIntentWhileRunningStopsTheCall() {
        val controller = launch()
        val players = ringingCall()
        val answer = Intent("ACTION_ANSWER_CALL").putExtra("notification_id", 9991)
            .putExtra("call_url", "https://mercatio.example/videollamada/abc")

        // newIntent delivers the answer while the activity already runs, and the activity adopts
        // it as its current intent.
        controller.newIntent(answer)

        assertSame(answer, controller.get().intent)
        assertFalse(players.last().isPlaying)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun ringtoneChannel() {
        val activity = launch().get()
        val players = ringtonePlayers()
        assertEquals(true, call(activity, "com.priravia.mobile/ringtone", "startRingtone").value)
        assertTrue(players.last().isPlaying)
        // ringtonePlayers gives the ringtone a 60000 ms duration, so a stop at 35 s comes from a
        // timer in the app, not from the media ending.
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS)
        assertFalse("stops by itself after 35 s", players.last().isPlaying)

        // Each pass starts a fresh ringingCall, so the second method's checks don't depend on the
        // first having already stopped things.
        for (method in listOf("stopRingtone", "dismissCallNotification")) {
            val ringing = ringingCall()
            assertEquals(true, call(activity, "com.priravia.mobile/ringtone", method).value)
            assertFalse(method, ringing.last().isPlaying)
            assertTrue(method, notifications().isEmpty())
        }
        assertTrue(call(activity, "com.priravia.mobile/ringtone", "vibrate").notImplemented)
    }

    @Test
    fun appUpdateChannel() {
        val activity = launch().get()
        // versionCode comes back as a Long, so the expected 12 needs the L suffix; an Int 12 would
        // not be equal.
        assertEquals(mapOf("versionName" to "1.2.0", "versionCode" to 12L),
            call(activity, "com.priravia.mobile/app_update", "getAppVersion").value)
        assertEquals(activity.externalCacheDir!!.absolutePath,
            call(activity, "com.priravia.mobile/app_update", "getAppCacheDir").value)
        assertTrue(call(activity, "com.priravia.mobile/app_update", "checkUpdate").notImplemented)
    }

    @Test
    fun installApk() {
        val activity = launch().get()
        // Null and empty paths both fail with INVALID_PATH before any file check; a well-formed
        // path to a missing file gets FILE_NOT_FOUND.
        assertEquals("INVALID_PATH", install(activity, null).errorCode)
        assertEquals("INVALID_PATH", install(activity, "").errorCode)
        assertEquals("FILE_NOT_FOUND", install(activity, File(activity.cacheDir, "none.apk").path).errorCode)

        val apk = File(activity.externalCacheDir, "app.apk").apply { writeText("apk") }
        // Without install permission the call answers false and opens the unknown-sources settings
        // page for this package instead.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, install(activity, apk.path).value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.priravia.priravia_mobile", settings.dataString)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, install(activity, apk.path).value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.priravia.priravia_mobile.fileprovider", view.data!!.authority)
        assertEquals("application/vnd.android.package-archive", view.type)

        // a file outside the FileProvider's paths has no content:// URI
        val outside = File(activity.filesDir, "app.apk").apply { writeText("apk") }
        // The file exists, so the failure shows as INSTALL_ERROR rather than FILE_NOT_FOUND.
        assertEquals("INSTALL_ERROR", install(activity, outside.path).errorCode)
    }
}
