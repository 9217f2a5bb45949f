/*
 * Keeps recognition alive as a foreground service with an ongoing low-importance notification.
 * onCreate makes sure the notification channel exists, and onStartCommand handles each start
 * request. A request is accepted only with the start action and at least one known service type;
 * the service then builds the notification and calls startForeground. It reports success or
 * failure for the request's start token to RecognitionForegroundServiceRegistry. Every other path
 * stops just that start and returns START_NOT_STICKY, so the system never restarts the service on
 * its own. startIntent in the companion builds the intent that onStartCommand accepts.
 */
package com.zalvoza.translator.services.recognition

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

open class RecognitionForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        // Runs on every creation, before any notification using CHANNEL_ID is built; creating a
        // channel whose ID already exists is allowed by the platform.
        ensureNotificationChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A missing or different action, including a null intent, ends here; stopSelfResult stops
        // the service only if startId is still the latest start.
        if (intent?.action != ACTION_START) {
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        // 忽略无法识别的服务类型名
        val serviceTypes =
            intent.getStringArrayListExtra(EXTRA_SERVICE_TYPES)
                ?.mapNotNull { rawValue ->
                    runCatching { RecognitionForegroundServiceType.valueOf(rawValue) }.getOrNull()
                }
                ?.toSet()
                .orEmpty()
        // For example, an extra holding only unrecognised names maps to an empty set, so the
        // service stops without going foreground.
        if (serviceTypes.isEmpty()) {
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        val notification = makeNotification(serviceTypes)
        // Falls back to -1 when the extra is absent, the same as startIntent's default.
        val startToken = intent.getLongExtra(EXTRA_START_TOKEN, -1)
        return try {
            startForegroundRecognitionService(
                notificationId = NOTIFICATION_ID,
                notification = notification,
                serviceTypes = serviceTypes,
            )
            // Success is reported only after startForeground returns without throwing.
            RecognitionForegroundServiceRegistry.markForegroundStarted(this, startToken)
            START_NOT_STICKY
        } catch (error: RuntimeException) {
            // startForeground can throw on a refused start; the failure is reported for the same
            // token before this start is stopped.
            RecognitionForegroundServiceRegistry.markForegroundStartFailed(this, startToken)
            stopCurrentStart(startId)
            START_NOT_STICKY
        }
    }

    /**
     * Start-only service; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "实时识别",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "保持实时识别和设备连接在后台运行"
                setShowBadge(false)
            }
        manager!!.createNotificationChannel(channel)
    }

    /**
     * Ongoing, and it alerts only once when it is reposted with the same ID.
     */
    private fun makeNotification(serviceTypes: Set<RecognitionForegroundServiceType>): Notification {
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("ArkApp 正在实时识别")
            .setContentText(notificationText(serviceTypes))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    protected open fun startForegroundRecognitionService(
        notificationId: Int,
        notification: Notification,
        serviceTypes: Set<RecognitionForegroundServiceType>,
    ) {
        // The overload that takes a type mask exists only from API 29 (Q); older versions start
        // without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                notificationId,
                notification,
                foregroundServiceTypeMask(serviceTypes),
            )
        } else {
            startForeground(notificationId, notification)
        }
    }

    /**
     * Overridable; by default it stops only this startId.
     */
    protected open fun stopCurrentStart(startId: Int) {
        stopSelfResult(startId)
    }

    companion object {
        private const val ACTION_START = "com.zalvoza.translator.action.RECOGNITION_FOREGROUND_START"
        private const val CHANNEL_ID = "recognition_foreground"
        private const val EXTRA_SERVICE_TYPES = "serviceTypes"
        private const val EXTRA_START_TOKEN = "startToken"
        private const val NOTIFICATION_ID = 40_001

        /**
         * Carries no action, so if it is sent as a start, onStartCommand stops that start at once.
         */
        fun serviceIntent(context: Context): Intent =
            Intent(context, RecognitionForegroundService::class.java)

        /**
         * Types are sent as enum names, which onStartCommand turns back into values with valueOf.
         */
        fun startIntent(
            context: Context,
            serviceTypes: Set<RecognitionForegroundServiceType>,
            startToken: Long = -1,
        ): Intent =
            Intent(context, RecognitionForegroundService::class.java).apply {
                action = ACTION_START
                putStringArrayListExtra(EXTRA_SERVICE_TYPES, ArrayList(serviceTypes.map { it.name }))
                putExtra(EXTRA_START_TOKEN, startToken)
            }
    }
}
