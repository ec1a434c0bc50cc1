/*
 * Lets the user find a drug and add it to the household stock. Queries come from typing
 * (debounced), the search button or keyboard action, a barcode scan, or a photo of the box. Each
 * path ends in search or readBox, which call Api off the main thread and pass results to show.
 * show refills the drugs list that DrugAdapter reads. Tapping a row, or a scan with one clear
 * match, opens askToAdd. An empty or failed photo read opens askManual instead. A successful add
 * closes the screen, and so does an Unauthorized error during search or photo reading, which also
 * clears the Session.
 */
package it.synoren.medicinali

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity

import it.synoren.medicinali.databinding.ActivitySearchBinding
import it.synoren.medicinali.databinding.ItemDrugBinding

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySearchBinding
    /**
     * Only data source of DrugAdapter; show replaces its contents as a whole, always on the main
     * thread.
     */
    private val drugs = mutableListOf<Api.Drug>()
    /**
     * Kept because the TakePicture callback receives only a boolean, so this tells it which file
     * the camera wrote.
     */
    private var boxPhoto: Uri? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance so removeCallbacks can cancel the pending one; openSingle is
     * false so typing never opens the add dialog by itself.
     */
    private val suggest = Runnable { search(binding.query.text.toString(), openSingle = false) }
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val boxCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = boxPhoto
        // saved is false when the user backs out of the camera.
        if (saved && uri != null) readBox(uri)
        else toast("Foto della scatola annullata.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.results.layoutManager = LinearLayoutManager(this)
        binding.results.adapter = DrugAdapter()
        binding.searchButton.setOnClickListener { search(binding.query.text.toString(), false) }
        binding.query.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                search(binding.query.text.toString(), false)
                true
            } else false
        }
        binding.query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Debounced suggestions while typing
                handler.removeCallbacks(suggest)
                // Example: typing "ta" then "tac" within 250 ms removes the first post, so only
                // "tac" is searched, 250 ms after the last keystroke. Under two characters, any
                // pending search is cancelled and none is posted.
                if ((s?.length ?: 0) >= 2) handler.postDelayed(suggest, 250)
            }
        })
        binding.photoButton.setOnClickListener { shootBox() }
        binding.manualButton.setOnClickListener { askManual(binding.query.text.toString()) }
        binding.scanButton.setOnClickListener {
            // Uses the legacy integrator, so the result comes back through onActivityResult rather
            // than a registered launcher.
            IntentIntegrator(this)
                .setDesiredBarcodeFormats(
                    IntentIntegrator.CODE_39,
                    IntentIntegrator.EAN_13,
                    IntentIntegrator.EAN_8,
                    IntentIntegrator.CODE_128
                )
                .setPrompt("Inquadra il bollino con la lettera A")
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setCaptureActivity(CaptureActivity::class.java)
                .initiateScan()
        }
    }

    @Deprecated("Integrator callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null for request codes that are not the scanner's, which then fall through to
        // super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            val text = result.contents
            // Contents are null when the scan is cancelled, so nothing happens.
            if (!text.isNullOrBlank()) {
                // Setting the text first lets the stale-answer check in search accept this result.
                // It also fires the text watcher, so a second search without openSingle follows
                // 250 ms later.
                binding.query.setText(text)
                search(text, openSingle = true)
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun search(query: String, openSingle: Boolean) {
        // Without a session token the search is skipped silently.
        val token = Session.token(this) ?: return
        val cleaned = query.trim()
        // Same two-character minimum as the text watcher, applied after trimming.
        if (cleaned.length < 2) return

        // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                val response =
                    withContext(Dispatchers.IO) { Api.search(token, cleaned) }
                // An answer for a query that the field no longer holds is dropped.
                if (cleaned != binding.query.text.toString().trim()) return@launch
                // Example: "tachi" is sent, then the user types "tachip"; when the "tachi" answer
                // arrives the trimmed field no longer matches, so it is never shown.
                show(response.drugs, response.message)
                // A server message counts as a notice about the result, so the dialog opens only
                // for exactly one drug with no message.
                if (openSingle && response.drugs.size == 1 && response.message == null) {
                    askToAdd(response.drugs.first())
                }
            } catch (_: Api.Unauthorized) {
                Session.clear(this@SearchActivity)
                finish()
            } catch (error: Exception) {
                toast(error.message ?: "Ricerca non riuscita.")
            }
        }
    }

    private fun shootBox() {
        // Always the same file in the cache, so each new photo overwrites the previous one.
        val folder = File(cacheDir, "box").also { it.mkdirs() }
        val file = File(folder, "scatola.jpg")
        // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
        // covers the cache path.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        boxPhoto = uri
        boxCamera.launch(uri)
    }

    private fun readBox(uri: Uri) {
        val token = Session.token(this) ?: return
        // Disabled so a second photo cannot start while one is being read; the finally block
        // re-enables it on every outcome.
        binding.photoButton.isEnabled = false
        // Clears old results and shows a progress text until the answer replaces it.
        show(emptyList(), "Leggo la scatola…")
        lifecycleScope.launch {
            try {
                val jpeg = withContext(Dispatchers.IO) { jpegOf(uri) }
                val response =
                    withContext(Dispatchers.IO) { Api.readPhoto(token, jpeg) }
                // At most three candidates are shown, with a default instruction when the server
                // sends no message.
                show(response.drugs.take(3), response.message ?: "Scegli la confezione e controlla il dosaggio.")
                if (response.drugs.isEmpty()) {
                    // An empty read falls back to manual entry, prefilled with whatever is in the
                    // search field.
                    askManual(binding.query.text.toString())
                }
            } catch (_: Api.Unauthorized) {
                Session.clear(this@SearchActivity)
                finish()
            } catch (error: Exception) {
                toast(error.message ?: "Non riesco a leggere la scatola. Cerca per nome.")
                askManual(binding.query.text.toString())
            } finally {
                binding.photoButton.isEnabled = true
            }
        }
    }

    /**
     * Returns the photo bytes unchanged when they are at most 7,000,000 bytes; otherwise
     * re-encodes a smaller JPEG.
     */
    fun jpegOf(uri: Uri): ByteArray {
        val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Foto della scatola illeggibile.")
        if (raw.size <= 7_000_000) return raw

        // Too large to upload: downsample until the longest side is at most 1600 px
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the dimensions are filled in; no pixels are allocated.
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        var divisor = 1
        // Doubling divisor: a 4000 px side gives 4000, then 2000, then 1000, so divisor is 4 and
        // the result is about 1000 px.
        while (longest / divisor > 1600) divisor *= 2

        val compact = BitmapFactory.decodeByteArray(
            raw,
            0,
            raw.size,
            BitmapFactory.Options().apply { inSampleSize = divisor }
        ) ?: throw IllegalStateException("Foto della scatola illeggibile.")
        return ByteArrayOutputStream().also { output ->
            compact.compress(Bitmap.CompressFormat.JPEG, 82, output)
            compact.recycle()
        }.toByteArray()
    }

    private fun show(items: List<Api.Drug>, message: String?) {
        drugs.clear()
        drugs.addAll(items)
        // The whole list was replaced, so a full refresh is used instead of per-item
        // notifications.
        binding.results.adapter?.notifyDataSetChanged()
        // Null or blank messages hide the text view entirely.
        binding.message.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.message.text = message
    }

    private fun askToAdd(drug: Api.Drug) {
        // Prefills pills from drug.pills or 1, and the alert threshold from drug.units or 5.
        val pills = numberField("Pastiglie in casa", (drug.pills ?: 1).toString(), true)
        val daily = numberField("Quante ne prendi al giorno", "1", true, decimal = true)
        val blister = numberField("Pastiglie in un blister", drug.units?.toString().orEmpty(), false)
        val alert = numberField("Avvisa sotto", (drug.units ?: 5).toString(), false)

        AlertDialog.Builder(this)
            .setTitle(drug.brand)
            .setMessage(listOf(drug.packaging, drug.ingredient)
                .filter { it.isNotBlank() }
                .joinToString("\n") + "\n\nSe la scatola è già iniziata, scrivi quante ne restano.")
            .setView(column(pills, daily, blister, alert))
            .setPositiveButton("Metti in scorta") { _, _ ->
                val token = Session.token(this) ?: return@setPositiveButton
                // If the pill count is not an integer, the dialog closes without saving and
                // without a message.
                val pillValue = pills.text.toString().toIntOrNull() ?: return@setPositiveButton
                val blisterValue = blister.text.toString().toIntOrNull()
                // Fallback chain: the alert field, else the blister size, else 5. Example: alert
                // empty, blister 10 gives 10.
                val alertValue = alert.text.toString().toIntOrNull() ?: blisterValue ?: 5
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // daily is sent as raw text, unparsed, because its field accepts
                            // decimals.
                            Api.add(token, drug, pillValue, blisterValue, drug.pills, daily.text.toString(), alertValue)
                        }
                        toast("${drug.brand} è in scorta.")
                        // Closing the screen on success returns to the previous activity.
                        finish()
                    } catch (error: Exception) {
                        toast(error.message ?: "Non riesco ad aggiungerlo.")
                    }
                }
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    private fun askManual(preset: String) {
        val brand = EditText(this).apply {
            hint = "Nome"
            // The prefilled name is capped at 80 characters.
            setText(preset.take(80))
        }
        val pills = numberField("Pastiglie in casa", "", true)
        val daily = numberField("Quante ne prendi al giorno", "1", true, decimal = true)
        val blister = numberField("Pastiglie in un blister", "", false)
        val box = numberField("Pastiglie in una scatola", "", false)
        AlertDialog.Builder(this)
            .setTitle("Non è nel prontuario")
            .setMessage("Integratori, farmaci esteri o scatole vecchie.")
            .setView(column(brand, pills, daily, blister, box))
            .setPositiveButton("Metti in scorta") { _, _ ->
                val token = Session.token(this) ?: return@setPositiveButton
                val name = brand.text.toString().trim()
                val pillValue = pills.text.toString().toIntOrNull()
                // Name and an integer pill count are the only required fields; blister and box may
                // be empty.
                if (name.isBlank() || pillValue == null) {
                    toast("Servono il nome e il numero di pastiglie.")
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // Blister and box become null when not integers, and the alert
                            // threshold is fixed at 5 here.
                            Api.addManual(
                                token,
                                name,
                                pillValue,
                                blister.text.toString().toIntOrNull(),
                                box.text.toString().toIntOrNull(),
                                daily.text.toString(),
                                5
                            )
                        }
                        toast("$name è in scorta.")
                        finish()
                    } catch (error: Exception) {
                        toast(error.message ?: "Non riesco ad aggiungerlo.")
                    }
                }
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * TYPE_CLASS_NUMBER alone allows digits only; decimal adds a decimal separator. Large fields
     * get 32sp centered text for the main count.
     */
    private fun numberField(hint: String, value: String, large: Boolean, decimal: Boolean = false) =
        EditText(this).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_NUMBER or
                if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
            setText(value)
            if (large) {
                textSize = 32f
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

    private fun column(vararg views: EditText) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Padding values are raw pixels, not dp.
        setPadding(48, 24, 48, 0)
        views.forEach(::addView)
    }

    fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * A null url gives null without a request; any exception from the download or decoding also
     * gives null. It blocks the calling thread, so callers run it on Dispatchers.IO.
     */
    fun picture(url: String?): Bitmap? = try {
        url?.let(Api::bytes)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (_: Exception) {
        null
    }

    /**
     * Inner class so it reads the activity's drugs list and calls askToAdd directly.
     */
    inner class DrugAdapter : RecyclerView.Adapter<DrugAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemDrugBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = drugs.size
        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(drugs[position])

        inner class Holder(val row: ItemDrugBinding) :
            RecyclerView.ViewHolder(row.root) {
            fun bind(drug: Api.Drug) {
                row.brand.text = drug.brand
                row.pack.text = drug.packaging
                row.meta.text = listOf(drug.ingredient, drug.company, "AIC ${drug.aic}")
                    .filter { it.isNotBlank() && it != "AIC " }
                    .joinToString(" · ")
                // Tags let late image loads detect that the row was recycled
                row.packImage.tag = drug.imageUrl
                row.barcode.tag = drug.barcodeUrl
                // Cleared so a recycled row does not show the previous drug's pictures while the
                // new ones load.
                row.packImage.setImageDrawable(null)
                row.barcode.setImageDrawable(null)
                // Runs in the activity's scope, so it is not cancelled when the row is recycled;
                // the tag checks below handle that case.
                this@SearchActivity.lifecycleScope.launch {
                    // The two downloads run one after the other, and neither image appears until
                    // both finish.
                    val image = withContext(Dispatchers.IO) { picture(drug.imageUrl) }
                    val barcode = withContext(Dispatchers.IO) { picture(drug.barcodeUrl) }
                    // Example: a row bound to drug A is reused for B before A's images arrive; the
                    // tag now holds B's url, so A's bitmaps are discarded.
                    if (row.packImage.tag == drug.imageUrl) image?.let(row.packImage::setImageBitmap)
                    if (row.barcode.tag == drug.barcodeUrl) barcode?.let(row.barcode::setImageBitmap)
                }
                // Tapping any row opens the add dialog for that drug, whatever the search path.
                row.root.setOnClickListener { askToAdd(drug) }
            }
        }
    }
}
