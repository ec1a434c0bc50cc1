/*
 * Keeps one alarm per article whose pill threshold lies in the future. sync stores each such
 * article as an "at, brand, alertAt" tab-separated record keyed by id, then arms its alarm. It
 * cancels alarms of articles that dropped out of the list or are already past. restore re-arms
 * from those records without the server list, and every alarm targets ThresholdAlarm through
 * pending.
 */
package it.synoren.medicinali

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object Thresholds {
    private const val PREFS = "soglie"

    /** Salva le soglie future e ne programma gli allarmi, annullando quelli delle altre. */
    fun sync(context: Context, items: List<Api.Medication>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // clear takes effect only on apply, so prefs.all below still lists the ids stored by the
        // previous sync.
        val editor = prefs.edit().clear()
        val manager = context.getSystemService(AlarmManager::class.java)
        // Ids stored last time but absent now get their alarm cancelled; extras play no part in
        // PendingIntent matching, so empty values are enough.
        prefs.all.keys.mapNotNull(String::toLongOrNull).filter { id -> items.none { it.id == id } }
            .forEach { manager.cancel(pending(context, it, "", 0)) }
        for (item in items) {
            val at = item.thresholdAt
            val pending = pending(context, item.id, item.brand, item.alertAt)
            if (at != null && at > System.currentTimeMillis()) {
                editor.putString(item.id.toString(), "$at\t${item.brand}\t${item.alertAt}")
                arm(manager, at, pending)
            } else {
                manager.cancel(pending)
            }
        }
        editor.apply()
    }

    fun restore(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val manager = context.getSystemService(AlarmManager::class.java)
        prefs.all.forEach { (id, value) ->
            val parts = value.toString().split("\t")
            // Records with fewer than three fields, a bad time or a non-numeric key are skipped; a
            // bad pill count becomes 0.
            if (parts.size < 3) return@forEach
            val at = parts[0].toLongOrNull() ?: return@forEach
            val medicationId = id.toLongOrNull() ?: return@forEach
            if (at > System.currentTimeMillis()) {
                arm(manager, at, pending(context, medicationId, parts[1], parts[2].toIntOrNull() ?: 0))
            }
        }
    }

    fun format(at: Long): String {
        val diff = at - System.currentTimeMillis()
        // Example: 90,061,000 ms left gives 90,061 s, that is 1 day, 1 h, 1 min, 1 s, so "1 giorno
        // 01:01:01".
        if (diff <= 0) return "Ora"
        val totalSeconds = diff / 1000
        val days = totalSeconds / 86_400
        val hours = (totalSeconds % 86_400) / 3_600
        val minutes = (totalSeconds % 3_600) / 60
        val seconds = totalSeconds % 60
        val clock = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        return when (days) {
            0L -> clock
            1L -> "1 giorno $clock"
            else -> "$days giorni $clock"
        }
    }

    private fun arm(manager: AlarmManager, at: Long, pending: PendingIntent) {
        try {
            // From Android 12 exact alarms need the user's permission; without it the alarm is
            // inexact and may fire late, though still in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (_: SecurityException) {
            // L'utente può revocare a runtime l'autorizzazione all'allarme esatto.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    private fun pending(context: Context, id: Long, name: String, pills: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            (id % Int.MAX_VALUE).toInt(),
            Intent(context, ThresholdAlarm::class.java)
                .putExtra("name", name)
                .putExtra("pills", pills)
                .putExtra("nid", (id % Int.MAX_VALUE).toInt()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
}
