/*
 * Checks the threshold alarms that the stock screen arms through Thresholds. One alarm is set for
 * each medication whose threshold is still ahead, and alarms are dropped when a medication leaves
 * the list. Each fired alarm posts a notification, and saved thresholds are armed again after
 * ACTION_BOOT_COMPLETED. Stock is added through Api for a newly signed-in account, and load()
 * opens MainActivity and waits for its cards before alarms are read.
 */
package it.synoren.medicinali

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ThresholdsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var token: String

    @Before
    fun signIn() {
        token = Stub.signIn()
    }

    /** Loads the stock screen as the user opens it, and gives the instants of its thresholds by brand. */
    private fun load(size: Int): Map<String, Long?> {
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.list)
        Stub.idle { list.childCount == size }
        // thresholdAt comes back null when Site finds the threshold already reached, since Site
        // then sends no threshold_at.
        return Api.medications(token).associate { it.brand to it.thresholdAt }
    }

    @Test
    fun loadingTheStockArmsAnAlarmForEachThresholdAhead() {
        Api.addManual(token, "Alfa", 10, null, null, "1", 5)
        Api.addManual(token, "Beta", 3, null, null, "1", 5)
        // Alfa (10 pills, alert 5, 1 a day) reaches its threshold in 5 days. Beta's 3 pills are
        // already at or below 5, so only Alfa gets an alarm.
        val at = load(2)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at["Alfa"], alarm.triggerAtTime)
        // The alarm's PendingIntent is aimed at the ThresholdAlarm receiver.
        assertEquals(ThresholdAlarm::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun aMedicationGoneFromTheListLosesItsAlarm() {
        Api.addManual(token, "Alfa", 10, null, null, "1", 5)
        load(1)
        // Syncing with an empty list has to cancel the alarm set by the load.
        Thresholds.sync(app, emptyList())
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }

    @Test
    fun anAlarmPostsTheThresholdNotification() {
        Api.addManual(token, "Alfa", 10, null, null, "1", 5)
        Api.addManual(token, "Uno", 10, null, null, "1", 1)
        load(2)
        // Firing sends each PendingIntent; idling the looper then lets ThresholdAlarm run and
        // post. The expected texts use the alert count, plural for 5 and singular for 1.
        alarms.scheduledAlarms.forEach(alarms::fireAlarm)
        ShadowLooper.idleMainLooper()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .associate { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(mapOf("Alfa" to "Soglia raggiunta: 5 pastiglie.", "Uno" to "Soglia raggiunta: 1 pastiglia."), posted)
    }

    @Test
    fun afterABootTheSavedThresholdsAheadAreArmedAgain() {
        Api.addManual(token, "Alfa", 10, null, null, "1", 5)
        val at = load(1)
        val manager = app.getSystemService(AlarmManager::class.java)
        // The alarms are cancelled to mimic a reboot, which leaves only what was saved in the
        // "soglie" preferences.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
        app.getSharedPreferences("soglie", Context.MODE_PRIVATE).edit()
            .putString("99", "${System.currentTimeMillis() - 1_000}\tPassata\t5").commit()

        // BootReceiver calls Thresholds.restore for this action.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(at["Alfa"]), alarms.scheduledAlarms.map { it.triggerAtTime })
    }
}
