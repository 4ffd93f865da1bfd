/*
 * Shared helpers for the Robolectric tests. app and notificationManager look up the current test's
 * application each time they are read, so every test sees its own instance. Reply records a
 * channel handler's answer for direct checks. ringtonePlayers makes the default ringtone playable
 * and collects each MediaPlayer created afterwards, and ringingCall builds on it to put the app in
 * the ringing state that the tests then expect cleared.
 */
package com.priravia.priravia_mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

val app: Context get() = RuntimeEnvironment.getApplication()
val notificationManager: NotificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** The notifications the app shows now. */
fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

/** What the Dart side gets back through the stand-in messenger. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    override fun success(result: Any?) { value = result }
    /**
     * Only the code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode }
    override fun notImplemented() { notImplemented = true }
}

/** Gives the emulated device a ringtone and a ring volume; the list fills with the players the app creates. */
fun ringtonePlayers(): MutableList<MediaPlayer> {
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    // MediaInfo takes a 60000 ms duration and no preparation delay for the default ringtone URI.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60000, 0))
    (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    val players = mutableListOf<MediaPlayer>()
    // The create listener is a single static slot, so each call replaces the last one and earlier
    // lists stop growing.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    return players
}

/** An incoming call as it rings before the app acts: the ringtone plays and notification 9991 shows. */
fun ringingCall(): List<MediaPlayer> {
    val players = ringtonePlayers()
    // Ringing starts before 9991 is posted, the order a push would follow.
    PriraviaMessagingService.startRinging(app)
    notificationManager.notify(9991, Notification.Builder(app, "priravia_calls_channel_v2")
        .setSmallIcon(android.R.drawable.sym_def_app_icon).build())
    return players
}
