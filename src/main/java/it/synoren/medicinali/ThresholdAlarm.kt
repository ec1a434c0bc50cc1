/*
 * Receives the broadcast armed by Thresholds and posts a high-importance notification with the
 * article's name and pill count.
 */
package it.synoren.medicinali

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Notifica il raggiungimento della soglia di pastiglie per un singolo articolo. */
class ThresholdAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing name and a blank name both fall back to "Medicinali".
        val name = intent.getStringExtra("name")?.ifBlank { "Medicinali" } ?: "Medicinali"
        val pills = intent.getIntExtra("pills", 0)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // alarm.
        manager.createNotificationChannel(
            NotificationChannel("soglia", "Soglia pastiglie", NotificationManager.IMPORTANCE_HIGH)
        )
        val text = if (pills == 1) "Soglia raggiunta: 1 pastiglia." else "Soglia raggiunta: $pills pastiglie."
        val notification = NotificationCompat.Builder(context, "soglia")
            .setSmallIcon(R.drawable.ic_blister)
            .setContentTitle(name)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // The id is derived from the article id, so a later alarm for the same article replaces
        // its earlier notification.
        manager.notify(intent.getIntExtra("nid", 1), notification)
    }
}
