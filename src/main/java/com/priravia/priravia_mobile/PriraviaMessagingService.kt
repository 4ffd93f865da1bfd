/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications and a ringing
 * tone. onMessageReceived sorts each data payload into one of three kinds. A hang-up stops the
 * tone and removes call notification 9991. A call posts a full-screen notification on the v2 calls
 * channel and starts the tone. Any other data-only message becomes a chat notification. The tone
 * is kept in companion state shared with MainActivity and its Dart channel, guarded by
 * synchronized methods, and a 35 s timer stops it if nothing else does.
 */
package com.priravia.priravia_mobile

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PriraviaMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * At most one tone and one timer exist at a time. Only the two synchronized methods below
         * touch these fields.
         */
        private var ringtonePlayer: Ringtone? = null
        private var autoStopHandler: android.os.Handler? = null

        @Synchronized
        fun startRinging(context: Context) {
            // Stopping first cancels any pending timer and tone, so a second call while ringing
            // restarts the 35 s window instead of layering two tones.
            stopRinging()
            try {
                val systemRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                val r = RingtoneManager.getRingtone(context.applicationContext, systemRingtone)
                // Looping is only set from API 28. Older versions play the tone without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    r.isLooping = true
                }
                r.play()
                ringtonePlayer = r
                
                // Red de Seguridad Timeout: Si pasan 35 segundos sin interacción, se apaga solito
                val h = android.os.Handler(android.os.Looper.getMainLooper())
                // stopRinging clears every callback on this handler, so a manual stop before 35000
                // ms also cancels this timer. The 35 s matches the call notification's
                // setTimeoutAfter.
                h.postDelayed({ stopRinging() }, 35000L)
                autoStopHandler = h
            } catch (e: Exception) {
                // Ignorar fallo de reproducción
            }
        }

        @Synchronized
        fun stopRinging() {
            try {
                // Destruir el contador si se coge o cuelga de forma manual antes de los 35s
                autoStopHandler?.removeCallbacksAndMessages(null)
                autoStopHandler = null

                ringtonePlayer?.stop()
                ringtonePlayer = null
            } catch (e: Exception) {
                // Ignorar
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val type = data["type"]

        // Interceptar y detener la alarma de llamada si el emisor colgó
        if (type == "call_ended" || data["action"] == "dismiss" || type == "call_cancelled") {
            // Any of the three hang-up markers ends the call alerts: the tone stops, notification
            // 9991 is removed, and the method returns without posting anything.
            stopRinging()
            try {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(9991)
            } catch (e: Exception) {}
            return
        }

        // Verificar si es una llamada entrante de voz/video de forma amplia
        val isCall = data["is_call"] == "1" || 
                     type == "video_call" || 
                     type == "audio_call" || 
                     type == "call" || 
                     data["attachment_type"] == "video_call" || 
                     data["attachment_type"] == "audio_call" || 
                     !data["call_url"].isNullOrEmpty() || 
                     !data["video_call_url"].isNullOrEmpty() ||
                     data["link"]?.contains("/videollamada/") == true ||
                     data["link"]?.contains("/llamada/") == true

        // One marker is enough. For example, a payload whose only field is link set to
        // /videollamada/abc counts as a call, and so does is_call equal to 1.
        if (isCall) {
            handleIncomingCall(remoteMessage)
            return
        }

        // Mensaje solo de datos: se muestra como notificación normal
        if (remoteMessage.notification == null && data.isNotEmpty()) {
            // Payloads with a notification block are not shown by this code, and an empty data map
            // posts nothing.
            handleStandardMessage(remoteMessage)
        }
    }

    /**
     * Title and body fall back from data to the notification block to a fixed default, so the call
     * notification always has text.
     */
    private fun handleIncomingCall(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val title = data["title"] ?: remoteMessage.notification?.title ?: "📞 Llamada Entrante Mercatio"
        val body = data["body"] ?: remoteMessage.notification?.body ?: "Toca para contestar en directo"
        
        val isAudio = data["type"] == "audio_call" || data["attachment_type"] == "audio_call" || 
                      data["link"]?.contains("/llamada/") == true
        
        // Construir la URL absoluta de la llamada
        var roomUrl = data["call_url"] ?: data["video_call_url"] ?: data["link"] ?: ""
        // Relative room paths are made absolute against a fixed base URL. Both /room/1 and room/1
        // become the base plus /room/1. Absolute http or https URLs and an empty string are left
        // unchanged.
        if (roomUrl.isNotEmpty() && !roomUrl.startsWith("http://") && !roomUrl.startsWith("https://")) {
            val baseUrl = "https://mercatio.example"
            val separator = if (roomUrl.startsWith("/")) "" else "/"
            roomUrl = "$baseUrl$separator$roomUrl"
        }

        // A fixed ID means a newer call replaces the earlier call notification, and MainActivity
        // and the hang-up path can cancel it by the same number.
        val notificationId = 9991

        val answerIntent = Intent(this, MainActivity::class.java).apply {
            action = "ACTION_ANSWER_CALL"
            // SINGLE_TOP with CLEAR_TOP delivers the intent to an existing MainActivity through
            // onNewIntent instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("call_url", roomUrl)
            putExtra("notification_id", notificationId)
            putExtra("conversation_id", data["conversation_id"])
        }
        
        // The fixed request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // replaces its extras, so only the latest call_url and conversation_id are delivered.
        val pendingIntent = PendingIntent.getActivity(
            this,
            101,
            answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val declineIntent = Intent(this, CallDismissReceiver::class.java).apply {
            action = "ACTION_DECLINE_CALL"
            putExtra("notification_id", notificationId)
            putExtra("call_url", roomUrl)
        }
        
        // Request code 102 differs from the answer's 101, so the decline broadcast and the answer
        // activity intent stay separate PendingIntents.
        val declinePendingIntent = PendingIntent.getBroadcast(
            this,
            102,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // getIdentifier returns 0 when the launcher mipmap is missing, and then the platform
        // default app icon is used.
        var smallIconRes = applicationContext.resources.getIdentifier("ic_launcher", "mipmap", applicationContext.packageName)
        if (smallIconRes == 0) {
            smallIconRes = android.R.drawable.sym_def_app_icon
        }

        // The channel ID must match the v2 channel created in MainActivity. The tap, the
        // full-screen intent and the CONTESTAR action all share the answer PendingIntent.
        val builder = NotificationCompat.Builder(this, "priravia_calls_channel_v2")
            .setSmallIcon(smallIconRes)
            .setContentTitle(title)
            .setContentText(body)
            .setSubText(if (isAudio) "Llamada Telefónica (Venta Segura)" else "Videollamada en Vivo")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setTimeoutAfter(35000L)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true) // Despierta la pantalla de bloqueo en vivo
            .addAction(android.R.drawable.ic_menu_call, "CONTESTAR", pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "RECHAZAR", declinePendingIntent)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted before the tone starts, so a failed startRinging still leaves
        // the notification visible.
        nm.notify(notificationId, builder.build())
        
        // Iniciar el tono de llamada en bucle
        startRinging(this)
    }

    private fun handleStandardMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val title = data["title"] ?: "Nuevo mensaje en Mercatio"
        val body = data["body"] ?: ""

        // Every data entry is copied into the intent as a string extra, so the opened activity
        // receives the whole payload.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            for ((key, value) in data) {
                putExtra(key, value)
            }
        }

        // The current time cut to Int serves as both the request code and the notification ID, so
        // messages arriving at different moments get separate notifications and PendingIntents
        // instead of replacing one another.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        var smallIconRes = applicationContext.resources.getIdentifier("ic_launcher", "mipmap", applicationContext.packageName)
        if (smallIconRes == 0) {
            smallIconRes = android.R.drawable.sym_def_app_icon
        }

        val builder = NotificationCompat.Builder(this, "priravia_chat_channel")
            .setSmallIcon(smallIconRes)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(requestCode, builder.build())
    }
}
