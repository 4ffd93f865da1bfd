/*
 * Stops an incoming call's ringing through PriraviaMessagingService's static stopRinging, then
 * cancels the notification whose id arrives in the notification_id extra.
 */
package com.priravia.priravia_mobile

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Rechazar la llamada: silenciar el tono y retirar su notificación
        PriraviaMessagingService.stopRinging()
        // A missing extra reads as 0, and 0 means there is no notification to cancel.
        val nId = intent.getIntExtra("notification_id", 0)
        if (nId != 0) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(nId)
        }
    }
}
