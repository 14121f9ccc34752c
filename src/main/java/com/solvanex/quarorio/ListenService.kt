/*
 * Runs the listener as a foreground service and shows its count in an ongoing notification whose
 * buttons send actions back to this service. onCreate attaches Listener and registers a watcher.
 * After that, every state change in Listener either redraws the notification or stops the service
 * once no session remains. Notification taps come back as intents to onStartCommand, which
 * forwards them to Listener. START, sent by start(), must arrive first because only it calls
 * startForeground with the microphone type.
 */
package com.solvanex.quarorio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Keeps the listener running in the foreground, with the count and the
 * round controls in an ongoing notification.
 */
class ListenService : Service() {

    override fun onCreate() {
        super.onCreate()
        // attach returns at once if Listener already has a context, so a recreated service keeps
        // the same store, session and voice.
        Listener.attach(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Counting", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "The count while QuaroRio listens"
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
        )
        // The stored show lambda is added here, so onDestroy can remove that same instance; a
        // fresh lambda there would not match.
        Listener.watchers.add(show)
    }

    override fun onDestroy() {
        Listener.watchers.remove(show)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START -> {
                startForeground(
                    ID,
                    notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
                Listener.start()
            }

            LESS -> Listener.adjust(-1)
            MORE -> Listener.adjust(1)
            END_ROUND -> Listener.endRound()
        }
        // A button tap with no session changes nothing, so the service removes its notification
        // and stops; after START a session always exists.
        if (Listener.session == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val show: () -> Unit = { showCount() }

    private fun showCount() {
        if (Listener.session == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            getSystemService(NotificationManager::class.java).notify(ID, notification())
        }
    }

    private fun notification(): Notification {
        val session = Listener.session
        val finished = session?.finished
        // Counts the round in progress, so two finished rounds show "Round 3".
        val round = (session?.rounds?.size ?: 0) + 1
        val words = buildString {
            append("Round $round")
            if (finished != null && finished.attempts > 0) {
                append(" · ${finished.made} of ${finished.attempts} · ")
                // Integer percent, for example 7 made of 9 gives 700 / 9 = 77%; the attempts > 0
                // check above avoids dividing by zero.
                append("${finished.made * 100 / finished.attempts}%")
            }
            append(if (Listener.isHearing) " · listening" else " · NOT LISTENING — open the app")
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.small)
            .setContentTitle("${session?.current ?: 0} made")
            .setContentText(words)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_WORKOUT)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .addAction(action(this, "−1", LESS, 1))
            .addAction(action(this, "+1", MORE, 2))
            .addAction(action(this, "End round", END_ROUND, 3))
            .setStyle(Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2))
            .build()
    }

    /**
     * Each button passes its own request code, 1 to 3, together with its own action, so each tap
     * reaches onStartCommand with the right action.
     */
    private fun action(service: ListenService, label: String, act: String, request: Int) =
        Notification.Action.Builder(
            null, label,
            PendingIntent.getService(
                service, request,
                Intent(service, ListenService::class.java).setAction(act),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        ).build()

    companion object {
        private const val CHANNEL = "counting"
        private const val ID = 1
        const val START = "com.solvanex.quarorio.START"
        const val LESS = "com.solvanex.quarorio.LESS"
        const val MORE = "com.solvanex.quarorio.MORE"
        const val END_ROUND = "com.solvanex.quarorio.END_ROUND"

        // The START intent makes onStartCommand call startForeground, which startForegroundService
        // requires.
        fun start(context: Context) {
            context.startForegroundService(Intent(context, ListenService::class.java).setAction(START))
        }
    }
}
