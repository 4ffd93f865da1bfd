/*
 * Robolectric tests that feed push data straight into PriraviaMessagingService.onMessageReceived
 * and check the notifications and ringtone it produces. Each push runs on a freshly created
 * service, so anything carried between pushes, such as the ringing player, has to be shared across
 * instances. Pending intents are unpacked to the Intent they would start, which lets the tests
 * check where a tap, the full-screen intent or an action leads.
 */
package com.priravia.priravia_mobile

import android.app.Notification
import android.app.PendingIntent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PriraviaMessagingServiceTest {

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    /**
     * create runs onCreate before the message is handled, as the system does; onMessageReceived
     * then runs on the test thread.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.buildService(PriraviaMessagingService::class.java).create().get().onMessageReceived(message(*data))

    private fun PendingIntent.intent() = shadowOf(this).savedIntent

    @Test
    fun incomingCallNotifiesAndRings() {
        val players = ringtonePlayers()
        receive("link" to "/videollamada/abc", "title" to "Ana", "body" to "Te llama")

        val video = shadowOf(notificationManager).getNotification(9991)
        assertEquals("priravia_calls_channel_v2", video.channelId)
        assertEquals("Ana", video.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Te llama", video.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Videollamada en Vivo", video.extras.getString(Notification.EXTRA_SUB_TEXT))
        val answer = video.fullScreenIntent.intent()
        assertEquals(MainActivity::class.java.name, answer.component!!.className)
        assertEquals("ACTION_ANSWER_CALL", answer.action)
        assertEquals("https://mercatio.example/videollamada/abc", answer.getStringExtra("call_url"))
        assertEquals(answer.getStringExtra("call_url"), video.contentIntent.intent().getStringExtra("call_url"))
        assertEquals(listOf("CONTESTAR", "RECHAZAR"), video.actions.map { it.title.toString() })
        assertTrue(players.last().isPlaying)

        // The audio call reuses id 9991, so it replaces the video notification, which is why only
        // one notification is left.
        receive("type" to "audio_call")
        val audio = shadowOf(notificationManager).getNotification(9991)
        assertEquals("📞 Llamada Entrante Mercatio", audio.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Toca para contestar en directo", audio.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Llamada Telefónica (Venta Segura)", audio.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals(1, notifications().size)
        assertTrue(players.last().isPlaying)
    }

    @Test
    fun callEndedStopsRinging() {
        // Two type values and one action value all end the call; each pass starts from a fresh
        // ringingCall.
        for (end in listOf("type" to "call_ended", "type" to "call_cancelled", "action" to "dismiss")) {
            val players = ringingCall()
            receive(end)
            assertFalse(end.second, players.last().isPlaying)
            assertTrue(end.second, notifications().isEmpty())
        }
    }

    @Test
    fun chatMessageNotifies() {
        receive("title" to "Luis", "body" to "Hola", "conversation_id" to "7")

        val chat = notifications().single()
        assertEquals("priravia_chat_channel", chat.channelId)
        assertEquals("Luis", chat.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hola", chat.extras.getString(Notification.EXTRA_TEXT))
        val tap = chat.contentIntent.intent()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("7", tap.getStringExtra("conversation_id"))

        notificationManager.cancelAll()
        // Data with gcm.n. keys describes a notification message; the test expects the service to
        // post nothing of its own for it.
        receive("gcm.n.e" to "1", "gcm.n.title" to "Luis", "conversation_id" to "7")
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun declineStopsRinging() {
        val players = ringtonePlayers()
        receive("is_call" to "1")

        // actions[1] is the RECHAZAR action; idling the main looper delivers whatever sending it
        // triggers before the checks.
        shadowOf(notificationManager).getNotification(9991).actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(players.last().isPlaying)
        assertTrue(notifications().isEmpty())

        // The push comes on the messaging thread; the user declines on the main thread while it starts ringing
        val service = Robolectric.buildService(PriraviaMessagingService::class.java).create().get()
        val starting = CountDownLatch(1)
        val declined = CountDownLatch(1)
        // The listener holds the push thread inside player creation until the decline has been
        // sent, or for at most 500 ms, so the decline lands while ringing is still starting.
        ShadowMediaPlayer.setCreateListener { player, _ ->
            players += player
            starting.countDown()
            declined.await(500, TimeUnit.MILLISECONDS)
        }
        val push = thread { service.onMessageReceived(message("is_call" to "1")) }
        starting.await()
        shadowOf(notificationManager).getNotification(9991).actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        declined.countDown()
        push.join()
        // Passing means a decline that comes mid-start still leaves the player silent once the
        // push thread finishes.
        assertFalse(players.last().isPlaying)
    }
}
