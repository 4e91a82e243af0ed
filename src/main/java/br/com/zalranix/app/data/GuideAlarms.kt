/*
 * The guide's alarms: a reminder posts a notification with the program's title at its start; a
 * scheduled recording starts the channel's recording at the program's start and stops it at the
 * program's end. Each alarm reaches GuideAlarmReceiver, declared in the manifest.
 */
package br.com.zalranix.app.data

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object GuideAlarms {
    internal const val ACTION_REMIND = "br.com.zalranix.app.GUIDE_REMIND"
    internal const val ACTION_RECORD = "br.com.zalranix.app.GUIDE_RECORD"
    internal const val ACTION_STOP = "br.com.zalranix.app.GUIDE_STOP"
    private const val CHANNEL = "guide"

    fun remind(context: Context, program: GuideProgram) =
        schedule(context, program.startMs, "${program.streamId}:${program.startMs}", Intent(ACTION_REMIND).putExtra("title", program.title))

    fun record(context: Context, channel: PlayerItem, program: GuideProgram) = schedule(
        context,
        program.startMs,
        "${program.streamId}:${program.startMs}",
        Intent(ACTION_RECORD).putExtra("title", channel.title).putExtra("url", channel.url).putExtra("end", program.endMs),
    )

    fun stopAt(context: Context, recordingId: Long, endMs: Long) =
        schedule(context, endMs, recordingId.toString(), Intent(ACTION_STOP).putExtra("recording", recordingId))

    /** Alarms of one action and key replace each other; others stand side by side. */
    private fun schedule(context: Context, atMs: Long, key: String, intent: Intent) {
        val pending = PendingIntent.getBroadcast(
            context,
            (intent.action + key).hashCode(),
            intent.setClass(context, GuideAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        context.getSystemService(AlarmManager::class.java)!!.set(AlarmManager.RTC_WAKEUP, atMs, pending)
    }

    internal fun notify(context: Context, title: String) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Lembretes da programação", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText("Começa agora.")
            .setAutoCancel(true)
            .build()
        manager.notify(title.hashCode(), notification)
    }
}

class GuideAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val recordings = LiveRecordings.get(context)
        when (intent.action) {
            GuideAlarms.ACTION_REMIND -> GuideAlarms.notify(context, intent.getStringExtra("title").orEmpty())
            GuideAlarms.ACTION_RECORD -> runCatching {
                val channel = PlayerItem(intent.getStringExtra("title").orEmpty(), intent.getStringExtra("url").orEmpty(), isLive = true)
                GuideAlarms.stopAt(context, recordings.start(channel), intent.getLongExtra("end", 0L))
            }
            GuideAlarms.ACTION_STOP -> recordings.stop(intent.getLongExtra("recording", 0L))
        }
    }
}
