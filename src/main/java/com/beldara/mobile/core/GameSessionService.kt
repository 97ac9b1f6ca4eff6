/*
 * Runs as a foreground service that only posts an ongoing, low-importance notification, and binds
 * nothing. Callers use start and stop around a game session. startForegroundService requires the
 * service to call startForeground soon after it starts, and onStartCommand does this on every
 * start.
 */
package com.beldara.mobile.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Keeps the process in the foreground while a game session runs with the game in the background.
 */
class GameSessionService : Service() {
    companion object {
        private const val CHANNEL_ID = "game_session"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, GameSessionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GameSessionService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android O a notification needs a channel. Creating a channel again with the same id
        // leaves it in place, so each start may make this call.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Игровая сессия", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Игровая сессия")
            .setContentText("Игра остаётся на связи")
            .setOngoing(true)
            .build()
        // Using the same id on every start replaces the one notification instead of adding
        // another.
        startForeground(NOTIFICATION_ID, notification)
        // If the system kills the process, the service is not recreated. A new start must come
        // from a caller.
        return START_NOT_STICKY
    }
}
