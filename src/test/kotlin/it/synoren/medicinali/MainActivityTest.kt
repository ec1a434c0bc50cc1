/*
 * Exercises the stock screen. Each test signs in a new account, adds medications straight through
 * Api, then opens MainActivity and waits with Stub.idle until the list shows the expected cards.
 * The tall h2000dp screen lets every card be laid out, so rows(), which reads only attached
 * children, sees them all. The tests cover card order and text, taking a pill or a blister,
 * restocking through a dialog, signing out, a token the site rejects, and the countdown label.
 */
package it.synoren.medicinali

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MainActivityTest {
    /**
     * Stub.signIn uses a new login_hint on each call, and Site keys stock by account, so every
     * test starts with an empty stock.
     */
    private lateinit var token: String

    @Before
    fun signIn() {
        token = Stub.signIn()
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun cards(main: MainActivity) = main.findViewById<RecyclerView>(R.id.list).rows()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the stock screen and waits for [size] cards. */
    private fun stock(size: Int) = open().also { main -> Stub.idle { cards(main).size == size } }

    @Test
    fun theListPutsRefillsFirstThenSortsByBrand() {
        // The calls here give Site's card a worked example for Ramipril: 30 pills in blisters of
        // 14 and 2 a day. That yields 30/14 = 2 blisters with 30%14 = 2 loose, and 30/2 = 15 days
        // remaining.
        Api.addManual(token, "Zeta", 50, 10, null, "1", 5)
        Api.add(token, Api.search(token, "ramipril").drugs.single(), 30, 14, null, "2", 5)
        Api.addManual(token, "Beta", 4, null, null, "", 5)
        val main = stock(3)
        val rows = cards(main)
        // Only Beta, with 4 pills against an alert of 5, is at or below its threshold. So Beta
        // comes first, and only its flag is visible.
        assertEquals(listOf("Beta", "Ramipril Valdo", "Zeta"), rows.map { it.text(R.id.brand) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.flag).visibility })
        assertEquals("ramipril · 5 mg 28 compresse · circa 15 giorni", rows[1].text(R.id.detail))
        assertEquals(listOf("4", "30", "50"), rows.map { it.text(R.id.count) })
        assertEquals("2 blister e 2 sciolte", rows[1].text(R.id.onHand))
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.shortfall).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun anEmptyStockShowsTheEmptyView() {
        val main = open()
        val empty = main.findViewById<View>(R.id.emptyView)
        // Nothing was added, so there are no cards to wait for; the test waits for the empty view
        // instead.
        Stub.idle { empty.visibility == View.VISIBLE }
    }

    @Test
    fun takingAPillOrABlisterLowersTheCount() {
        Api.addManual(token, "Alfa", 30, 10, null, "1", 5)
        val main = stock(1)
        cards(main)[0].findViewById<View>(R.id.takeButton).performClick()
        // One pill takes 30 to 29. A blister then removes the 10 per blister, taking 29 to 19.
        Stub.idle { cards(main)[0].text(R.id.count) == "29" }
        cards(main)[0].findViewById<View>(R.id.blisterButton).performClick()
        Stub.idle { cards(main)[0].text(R.id.count) == "19" }
    }

    @Test
    fun withNoPillsNeitherTakeButtonWorks() {
        Api.addManual(token, "Alfa", 0, 10, null, "1", 5)
        val card = cards(stock(1))[0]
        // With 0 pills both buttons are disabled. Site would clamp a decrement at 0 anyway, so
        // only the enabled state shows this rule.
        assertFalse(card.findViewById<View>(R.id.takeButton).isEnabled)
        assertFalse(card.findViewById<View>(R.id.blisterButton).isEnabled)
    }

    private fun restock(main: MainActivity, quantity: String) {
        cards(main)[0].findViewById<View>(R.id.restockButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // single() fails unless the restock dialog holds exactly one EditText.
        val input = dialog.window!!.decorView.findAll(EditText::class.java).single()
        input.setText(quantity)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun restockingAddsWhatIsEnteredAndAnEmptyEntrySendsNothing() {
        Api.addManual(token, "Alfa", 3, 10, null, "1", 5)
        val main = stock(1)
        restock(main, "")
        ShadowLooper.idleMainLooper()
        // After an empty entry and one pass of the looper, Site still holds 3 pills.
        assertEquals(3, Api.medications(token).single().pills)
        restock(main, "20")
        // Restocking 20 on top of 3 must show 23 once the call returns.
        Stub.idle { cards(main)[0].text(R.id.count) == "23" }
    }

    @Test
    fun signingOutClearsTheTokenAndOpensLogin() {
        val main = open()
        main.findViewById<View>(R.id.logoutButton).performClick()
        // Checked before any idling, so clearing the token happens within the click itself.
        assertNull(Session.token(main))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTokenTheSiteNoLongerKnowsSignsOut() {
        // Site never issued this token, so every call made with it gets 401, and the screen is
        // expected to drop the token and go to login.
        Session.save(RuntimeEnvironment.getApplication(), "scaduto")
        val main = open()
        Stub.idle { Session.token(main) == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun theCountdownShowsTheTimeToTheThresholdAndTicks() {
        Api.addManual(token, "Alfa", 10, 10, null, "1", 5)
        // With 10 pills, an alert of 5 and 1 a day, Site puts the threshold (10 − 5) / 1 = 5 days
        // after the count.
        val at = Api.medications(token).single().thresholdAt!!
        val label = cards(stock(1))[0].findViewById<TextView>(R.id.timerCount)
        // Two values one second apart are accepted, so the check does not depend on which second
        // the label was formatted in.
        assertTrue(label.text.toString() in setOf(Thresholds.format(at), Thresholds.format(at + 1_000)))
        // The label is cleared, then the looper advances one second; a ticking countdown must have
        // written the label again.
        label.text = ""
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(label.text.toString() in setOf(Thresholds.format(at), Thresholds.format(at + 1_000)))
    }
}
