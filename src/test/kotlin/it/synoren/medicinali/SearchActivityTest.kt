/*
 * Drives SearchActivity against the Site server in five ways: name searches (typed, submitted by
 * keyboard or by button), tapping a result to add it, a code returned by the ZXing
 * CaptureActivity, a camera photo that Site decodes, and the manual-add dialog. A final test calls
 * Api.read on free text. Each test signs in a new account and opens the screen in the @Before
 * method. Replies arrive off the main thread, so checks wait through Stub.idle, or through
 * dialog(), which polls until the latest dialog shows the expected title.
 */
package it.synoren.medicinali

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.CaptureActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SearchActivityTest {
    private lateinit var token: String
    private lateinit var search: SearchActivity

    @Before
    fun open() {
        token = Stub.signIn()
        search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    }

    private val query get() = search.findViewById<EditText>(R.id.query)

    private fun rows() = search.findViewById<RecyclerView>(R.id.results).rows()

    private fun brands() = rows().map { it.findViewById<TextView>(R.id.brand).text.toString() }

    private fun message() = search.findViewById<TextView>(R.id.message)

    /** The dialog on screen, once it shows [title]. */
    private fun dialog(title: String): AlertDialog {
        // getLatestDialog may still return an earlier dialog, so the helper waits until some text
        // view in it reads the title.
        Stub.idle { ShadowDialog.getLatestDialog()?.window?.decorView?.findAll(TextView::class.java)?.any { it.text == title } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.fields() = window!!.decorView.findAll(EditText::class.java)

    @Test
    fun searchingByNameListsTheMatchingPacks() {
        query.setText("ramipril")
        // Only text is set, with no button press. Advancing the looper 250 ms lets any delayed
        // work posted by the typing run.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        Stub.idle { brands() == listOf("Ramipril Valdo") }
        val row = rows().single()
        // Ingredient, company and AIC come from the catalogue pack that Site returns.
        assertEquals("ramipril · Valdo Pharma · AIC 034512078", row.findViewById<TextView>(R.id.meta).text.toString())
        // Row images load from Site's /images URLs after the text, so the test waits until every
        // ImageView in the row has a drawable.
        Stub.idle { row.findAll(ImageView::class.java).all { it.drawable != null } }

        query.setText("zzz")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stub.idle { message().visibility == View.VISIBLE }
        // Site answers an empty list plus this message, and the screen shows it in place of
        // results.
        assertEquals("Nessuna confezione trovata per «zzz».", message().text.toString())
        assertEquals(emptyList<String>(), brands())

        // Site's find compares brand and ingredient ignoring case, so the upper-case query still
        // matches both Sinora packs.
        query.setText("SINORA")
        search.findViewById<View>(R.id.searchButton).performClick()
        Stub.idle { brands() == listOf("Paracetamolo Sinora", "Ibuprofene Sinora") }
        assertEquals(View.GONE, message().visibility)
    }

    @Test
    fun tappingAResultAddsThePack() {
        query.setText("metformina")
        search.findViewById<View>(R.id.searchButton).performClick()
        Stub.idle { rows().size == 1 }
        rows().single().performClick()
        // The add dialog is titled with the pack's brand. The saved count of 40 is expected with
        // no pill number typed.
        dialog("Metformina Lario").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Stub.idle { search.isFinishing }
        val added = Api.medications(token).single()
        assertEquals("Metformina Lario" to 40, added.brand to added.pills)
    }

    @Test
    fun aScannedLabelSearchesAndOpensTheAddDialogForItsOnePack() {
        search.findViewById<View>(R.id.scanButton).performClick()
        val scanner = shadowOf(search).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        // SCAN_RESULT is the extra in which the ZXing scanner returns its text. Site's find strips
        // the leading A before comparing with the AIC.
        shadowOf(search).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "A034512078"))
        assertEquals("A034512078", query.text.toString())
        // A single match opens the add dialog without a tap, and the list still shows that match.
        dialog("Ramipril Valdo")
        assertEquals(listOf("Ramipril Valdo"), brands())
    }

    /** Takes the box photo as the camera does: [picture] goes into the file that the app hands over. */
    private fun shoot(picture: BufferedImage) {
        search.findViewById<View>(R.id.photoButton).performClick()
        val camera = shadowOf(search).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // EXTRA_OUTPUT is the file the activity expects the camera to fill. The JPEG is written
        // there, so the result needs no data intent.
        val uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        search.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(picture, "jpg", it) }
        shadowOf(search).receiveResult(camera, Activity.RESULT_OK, null)
    }

    private fun blank() = BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().run { color = Color.WHITE; fillRect(0, 0, 480, 240); dispose() }
    }

    @Test
    fun aBoxPhotoListsThePackOfItsBarcodeOrElseOpensTheManualDialog() {
        // Site draws the label as a 360×90 Code 39 of "A" plus the AIC. At (60, 70) it ends at 420
        // by 160, inside the 480×240 white picture, so the whole code can be decoded.
        val label = Api.bytes(Api.search(token, "omeprazolo").drugs.single().barcodeUrl)!!
        shoot(blank().apply { createGraphics().run { drawImage(ImageIO.read(label.inputStream()), 60, 70, null); dispose() } })
        Stub.idle { brands() == listOf("Omeprazolo Tevere") }
        assertEquals("Scegli la confezione e controlla il dosaggio.", message().text.toString())

        // A blank picture yields no barcode, so Site returns no packs with a note. The screen then
        // shows the note and opens the manual dialog.
        shoot(blank())
        dialog("Non è nel prontuario")
        assertEquals("Non leggo il codice sulla scatola: cerca per nome.", message().text.toString())
    }

    @Test
    fun theManualDialogNeedsANameAndAPillCount() {
        search.findViewById<View>(R.id.manualButton).performClick()
        dialog("Non è nel prontuario").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Both fields were empty. The text is the one Site sends with 422 when the brand is blank
        // or the pills are missing or negative.
        assertEquals("Servono il nome e il numero di pastiglie.", ShadowToast.getTextOfLatestToast())

        search.findViewById<View>(R.id.manualButton).performClick()
        val manual = dialog("Non è nel prontuario")
        // Destructuring takes the first two EditTexts in layout order: name, then pill count.
        val (name, pills) = manual.fields()
        name.setText("Vitamina D")
        pills.setText("60")
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Stub.idle { search.isFinishing }
        val added = Api.medications(token).single()
        assertEquals("Vitamina D" to 60, added.brand to added.pills)
    }

    @Test
    fun readingATextFindsThePacksItNames() {
        // Site's text reading keeps every catalogue pack whose brand the text contains, ignoring
        // case, or whose AIC it contains. So only one brand matches here, and the second text
        // matches none.
        assertEquals(listOf("Levotiroxina Lario"), Api.read(token, "Ho finito la levotiroxina lario da 50").map { it.brand })
        assertTrue(Api.read(token, "niente di noto").isEmpty())
    }
}
