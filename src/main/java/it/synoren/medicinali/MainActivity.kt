/*
 * Shows the signed-in user's medication stock, with items needing a refill listed first, and lets
 * them take a pill, take a blister or restock. onCreate sends the user to LoginActivity when
 * Session has no token. onResume reloads the list from Api and starts a once-a-second tick that
 * refreshes the countdowns; onPause stops the tick. Each stock change calls Api on the IO
 * dispatcher and then reloads the list. An Api.Unauthorized anywhere clears the session and
 * returns to login. The adapter reads the shared items list, and each row's timerCount tag holds
 * the threshold time that the tick reads.
 */
package it.synoren.medicinali

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.synoren.medicinali.databinding.ActivityMainBinding
import it.synoren.medicinali.databinding.ItemMedicationBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Filled in place by reload and read by the adapter, so the adapter always points at this same
     * list.
     */
    private val items = mutableListOf<Api.Medication>()
    private val adapter = MedicationAdapter()
    /**
     * Bound to the main looper, so tick updates views on the UI thread.
     */
    private val clock = Handler(Looper.getMainLooper())
    // Refreshes the countdown of the visible rows once a second.
    private val tick = object : Runnable {
        override fun run() {
            // Returns without reposting, so the loop ends if the layout was never inflated.
            if (!::binding.isInitialized) return
            // Walks only the rows currently laid out, not every item in the list.
            for (row in 0 until binding.list.childCount) {
                val label = binding.list.getChildAt(row)
                    .findViewById<TextView?>(R.id.timerCount)
                    ?: continue
                // The tag is the thresholdAt value that bind stored; rows with a null tag are
                // skipped.
                val at = label.tag as? Long ?: continue
                label.text = Thresholds.format(at)
                // Only ever turns the label clay; bind sets the colour back when a recycled row is
                // rebound.
                if (at <= System.currentTimeMillis()) label.setTextColor(getColor(R.color.clay))
            }
            // Reposts itself; onPause removes it.
            clock.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Returns before the layout is inflated, so binding stays uninitialized on this path.
        if (Session.token(this) == null) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // From Android 13 on, posting notifications needs a runtime grant.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
        }

        binding.addButton.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        binding.logoutButton.setOnClickListener {
            Session.clear(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from SearchActivity shows newly added items.
        reload()
        clock.post(tick)
    }

    override fun onPause() {
        // Without this removal, the post in the next onResume would start a second loop alongside
        // the first.
        clock.removeCallbacks(tick)
        super.onPause()
    }

    private fun reload() {
        val token = Session.token(this) ?: return
        lifecycleScope.launch {
            // Unauthorized is caught before the general Exception; if the clauses were swapped, it
            // would show a toast instead of signing out.
            try {
                val medications = withContext(Dispatchers.IO) { Api.medications(token) }
                items.clear()
                // false sorts before true, so negating needsRefill puts items needing a refill
                // first, then orders by brand; for example, Aspirina (no refill) and Brufen
                // (refill) come out as Brufen, then Aspirina.
                items.addAll(medications.sortedWith(compareBy<Api.Medication> { !it.needsRefill }.thenBy { it.brand }))
                adapter.notifyDataSetChanged()
                binding.emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                Thresholds.sync(this@MainActivity, items)
            } catch (_: Api.Unauthorized) { signedOut() } catch (e: Exception) { toast(e.message ?: "Non riesco a leggere la scorta.") }
        }
    }

    private fun takePill(item: Api.Medication) = change(item) { token, id -> Api.takePill(token, id) }
    private fun takeBlister(item: Api.Medication) = change(item) { token, id -> Api.takeBlister(token, id) }

    /**
     * The Medication returned by action is not used; the whole list is reloaded, so ordering and
     * thresholds are recomputed.
     */
    private fun change(item: Api.Medication, action: (String, Long) -> Api.Medication) {
        val token = Session.token(this) ?: return
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { action(token, item.id) }
                reload()
            } catch (_: Api.Unauthorized) { signedOut() } catch (e: Exception) { toast(e.message ?: "Non riesco a scalare la scorta.") }
        }
    }

    private fun restock(item: Api.Medication) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("1")
        }
        // Empty or non-numeric input closes the dialog without any call; the number-only input
        // type allows no minus sign.
        AlertDialog.Builder(this)
            .setTitle(item.brand)
            .setMessage("Quante pastiglie hai ritirato?")
            .setView(input)
            .setPositiveButton("Aggiungi") { _, _ ->
                val quantity = input.text.toString().toIntOrNull() ?: return@setPositiveButton
                // The token is read when the button is pressed, not when the dialog opens.
                val token = Session.token(this) ?: return@setPositiveButton
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) { Api.restock(token, item.id, quantity) }
                        reload()
                    } catch (_: Api.Unauthorized) { signedOut() }
                    catch (e: Exception) { toast(e.message ?: "Rifornimento non riuscito.") }
                }
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * Same steps as the logout button, taken when the server rejects the token.
     */
    private fun signedOut() {
        Session.clear(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Declared inner so it can read items and call the activity's action methods.
     */
    private inner class MedicationAdapter : RecyclerView.Adapter<MedicationAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): Holder =
            Holder(ItemMedicationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        inner class Holder(private val row: ItemMedicationBinding) : RecyclerView.ViewHolder(row.root) {
            fun bind(item: Api.Medication) = with(row) {
                brand.text = item.brand
                // When days is null, orEmpty adds nothing; with detail "1 al giorno" and days 12,
                // it shows "1 al giorno · circa 12 giorni".
                detail.text = item.detail + item.days?.let { " · circa $it giorni" }.orEmpty()
                onHand.text = item.onHand
                shortfall.text = item.shortfall
                timerLabel.text = item.timer
                timerLabel.visibility = if (item.timer.isBlank()) View.GONE else View.VISIBLE
                // This tag is the value tick reads each second.
                timerCount.tag = item.thresholdAt
                // Visible when there is a threshold time or the timer text says the threshold is
                // reached.
                timerCount.visibility = if (item.thresholdAt == null && !item.timer.startsWith("Soglia raggiunta")) View.GONE else View.VISIBLE
                // Shows the formatted time if one exists, otherwise "Ora" once the threshold is
                // reached, otherwise nothing.
                timerCount.text = item.thresholdAt?.let(Thresholds::format)
                    ?: if (item.timer.startsWith("Soglia raggiunta")) "Ora" else ""
                // Set on every bind because rows are recycled, which undoes any clay colour left
                // by tick.
                timerCount.setTextColor(getColor(if (item.timer.startsWith("Soglia raggiunta")) R.color.clay else R.color.ink))
                onHand.visibility = if (item.onHand.isBlank()) View.GONE else View.VISIBLE
                shortfall.visibility = if (item.shortfall.isBlank()) View.GONE else View.VISIBLE
                count.text = item.pills.toString()
                count.setTextColor(getColor(if (item.needsRefill) R.color.clay else R.color.ink))
                flag.visibility = if (item.needsRefill) View.VISIBLE else View.GONE
                // Both take buttons are disabled at zero pills; restock stays available.
                takeButton.isEnabled = item.pills > 0
                blisterButton.isEnabled = item.pills > 0
                // Listeners are set again on each bind so that they capture the item now shown in
                // this recycled holder.
                takeButton.setOnClickListener { takePill(item) }
                blisterButton.setOnClickListener { takeBlister(item) }
                restockButton.setOnClickListener { restock(item) }
            }
        }
    }
}
