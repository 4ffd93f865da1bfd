/*
 * Hosts the Flutter UI and connects it to Android for incoming calls and in-app updates. At
 * creation it lets the window appear over the lock screen, creates the chat and call notification
 * channels that PriraviaMessagingService posts to, and then does the same as onNewIntent: it stops
 * the shared ringtone and removes call notification 9991. configureFlutterEngine registers two
 * method channels. One lets Dart start or stop that same ringtone and clear the call notification.
 * The other reports the cache directory and app version and launches the APK installer.
 */
package com.priravia.priravia_mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    /**
     * Each of the three setup steps has its own try block, so a failure in one does not skip the
     * others or stop the activity from starting.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Habilitar visualización sobre el bloqueo y encendido de pantalla para Videollamadas
        try {
            // From API 27 the activity methods take over from the window flags, which still serve
            // older versions. Both make the activity show above the keyguard and turn the screen
            // on when it is launched, for example by the call notification's full-screen intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        } catch (e: Exception) {
            // Evitamos detener la ejecución
        }

        // Crear los canales de notificación de chat y de llamadas
        try {
            // Creating a channel whose ID already exists does not replace its user-visible
            // settings, so running this on every launch is harmless and ensures the IDs exist
            // before the service posts to them.
            createNotificationChannels()
        } catch (e: Exception) {}

        // Detener el tono y retirar la notificación de llamada al abrir la actividad
        try {
            // Any way of opening the activity silences the ringtone and clears the call
            // notification, including a plain launcher tap, not only the answer action.
            handleCallIntent(intent)
        } catch (e: Exception) {}
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new intent rather than the one that
        // first created the activity, so the answer extras (call_url, conversation_id) are what is
        // visible afterwards.
        setIntent(intent)
        try {
            handleCallIntent(intent)
        } catch (e: Exception) {}
    }

    /**
     * Two separate try blocks mean a failure while stopping the ringtone still lets the
     * notifications be cancelled. A null intent, or one without notification_id, gives 0, which
     * means there is no extra notification to cancel.
     */
    private fun handleCallIntent(intent: Intent?) {
        try {
            // Silenciar el tono de llamada en curso
            PriraviaMessagingService.stopRinging()
        } catch (e: Exception) {}

        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Cancelar la notificación de llamada entrante (ID fijo 9991)
            notificationManager.cancel(9991)

            // Cancelar también la notificación indicada en el intent, si la hay
            val nId = intent?.getIntExtra("notification_id", 0) ?: 0
            // For the answer intent built by the service the extra is 9991, so this second cancel
            // only repeats the fixed-ID cancel above.
            if (nId != 0) {
                notificationManager.cancel(nId)
            }
        } catch (e: Exception) {}
    }

    /**
     * Both handlers run on the platform main thread. Every branch settles result exactly once,
     * with success, error or notImplemented.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val context = this

        // --- CANAL RINGTONE (Reproducción/Cancelación del tono nativo desde Dart) ---
        io.flutter.plugin.common.MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.priravia.mobile/ringtone"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "startRingtone" -> {
                    // Goes through the service's companion so Dart and push handling share one
                    // Ringtone. startRinging stops any previous tone first, so repeated calls
                    // never stack sounds.
                    PriraviaMessagingService.startRinging(applicationContext)
                    result.success(true)
                }
                "stopRingtone", "dismissCallNotification" -> {
                    // Both method names take the same path: stop the shared tone, then cancel
                    // 9991. Dart gets true even if the cancel throws.
                    PriraviaMessagingService.stopRinging()
                    try {
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancel(9991)
                    } catch (e: Exception) {}
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // --- CANAL APP UPDATE (versión, caché e instalación de APK) ---
        io.flutter.plugin.common.MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.priravia.mobile/app_update"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getAppCacheDir" -> {
                    // Prefers the app-specific external cache and falls back to the internal cache
                    // when externalCacheDir is null. Dart receives a plain absolute path string.
                    val cacheDir = context.externalCacheDir?.absolutePath ?: context.cacheDir.absolutePath
                    result.success(cacheDir)
                }
                "getAppVersion" -> {
                    try {
                        // API 33 needs the PackageInfoFlags overload. Older versions use the
                        // int-flags form, whose deprecation warning is suppressed.
                        val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            context.packageManager.getPackageInfo(
                                context.packageName,
                                android.content.pm.PackageManager.PackageInfoFlags.of(0L)
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            context.packageManager.getPackageInfo(context.packageName, 0)
                        }
                        // longVersionCode exists from API 28. Before that the int versionCode is
                        // widened, so Dart always receives a Long.
                        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
                        // A null versionName is sent as 1.0.0, so the map never holds a null
                        // string.
                        result.success(mapOf("versionName" to (pInfo.versionName ?: "1.0.0"), "versionCode" to versionCode))
                    } catch (e: Exception) {
                        result.error("VERSION_ERROR", e.localizedMessage, null)
                    }
                }
                "installApk" -> {
                    val filePath = call.argument<String>("filePath")
                    // A null or empty path and a file that does not exist are rejected before any
                    // permission check, each with its own error code.
                    if (filePath.isNullOrEmpty()) {
                        result.error("INVALID_PATH", "Ruta de archivo no proporcionada", null)
                        return@setMethodCallHandler
                    }
                    
                    val apkFile = java.io.File(filePath)
                    if (!apkFile.exists()) {
                        result.error("FILE_NOT_FOUND", "El instalador no fue encontrado en $filePath", null)
                        return@setMethodCallHandler
                    }
                    
                    try {
                        // 1. Solicitar permiso para instalar desde fuentes desconocidas si se carece de él
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Without the install-unknown-apps grant, the user is sent to that
                            // settings page for this package and Dart gets false, meaning no
                            // installer was opened. Dart has to call installApk again after the
                            // grant.
                            val canInstall = context.packageManager.canRequestPackageInstalls()
                            if (!canInstall) {
                                val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                    data = Uri.parse("package:${context.packageName}")
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                context.startActivity(intent)
                                result.success(false)
                                return@setMethodCallHandler
                            }
                        }

                        // 2. Abrir el instalador del APK mediante FileProvider
                        val apkUri = FileProvider.getUriForFile(
                            context,
                            "${context.applicationContext.packageName}.fileprovider",
                            apkFile
                        )
                        
                        // The APK is shared as a content URI from the provider whose authority is
                        // the package name plus .fileprovider. The read grant lets the installer
                        // open it. getUriForFile throws IllegalArgumentException for a path
                        // outside the provider's roots, which ends in INSTALL_ERROR.
                        val installIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(apkUri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        
                        context.startActivity(installIntent)
                        // true only means the installer screen was started, not that installation
                        // completed.
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_ERROR", e.localizedMessage, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Does nothing below API 26, where channels do not exist. Chat messages use the first channel
     * and incoming calls use the v2 calls channel.
     */
    private fun createNotificationChannels() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // 1. Canal de Chat (Importance: HIGH)
                val chatChannelId = "priravia_chat_channel"
                val chatChannel = NotificationChannel(
                    chatChannelId,
                    "Notificaciones Mercatio",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Canal oficial para mensajes de chat y alertas de pedidos en Mercatio"
                    enableLights(true)
                    enableVibration(true)
                    // The pattern alternates off and on times starting with off: 0 ms wait, 250
                    // on, 250 off, 250 on, which gives two short pulses.
                    vibrationPattern = longArrayOf(0, 250, 250, 250)
                }
                notificationManager.createNotificationChannel(chatChannel)

                // Eliminar el canal de llamadas anterior
                try {
                    // Removes the priravia_calls_channel ID so only the v2 calls channel is left.
                    // An app cannot change the sound or vibration of an existing channel, so those
                    // settings live under the new ID.
                    notificationManager.deleteNotificationChannel("priravia_calls_channel")
                } catch (e: Exception) {}

                // 2. Canal de Llamadas y Videollamadas V2 (Importance: HIGH)
                val callsChannelId = "priravia_calls_channel_v2"
                val callsChannel = NotificationChannel(
                    callsChannelId,
                    "Llamadas y Videollamadas Entrantes Mercatio",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Canal prioritario continuo para llamadas y videollamadas en vivo"
                    enableLights(true)
                    // The pattern below starts with a 0 ms delay and then has fifteen 1200/800
                    // pairs: 15 × 2000 = 30000 ms of pulses, just under the 35 s ring timeout.
                    enableVibration(true)
                    // Vibración repetida: 1200 ms activa, 800 ms de pausa
                    vibrationPattern = longArrayOf(
                        0, 1200, 800, 1200, 800, 1200, 800, 1200, 800, 1200, 800,
                        1200, 800, 1200, 800, 1200, 800, 1200, 800, 1200, 800,
                        1200, 800, 1200, 800, 1200, 800, 1200, 800, 1200, 800
                    )
                    // Public visibility shows the full call notification content on the lock
                    // screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    
                    // Tono de llamada predeterminado del sistema
                    val systemRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    // The sound is set only when a default ringtone URI exists; otherwise the
                    // channel keeps its default sound. The ringtone usage attributes make the
                    // channel play it as a ringtone rather than as a notification sound.
                    if (systemRingtone != null) {
                        val audioAttributes = android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                        setSound(systemRingtone, audioAttributes)
                    }
                }
                notificationManager.createNotificationChannel(callsChannel)
            }
        } catch (e: Exception) {
            // Ignorar el crash bajo cualquier imprevisto del entorno para proteger el arranque
        }
    }
}
