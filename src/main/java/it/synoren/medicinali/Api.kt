/*
 * Wraps the site's JSON HTTP API: sign-in, reading and updating the user's medication stock,
 * searching for drugs by text or photo, and downloading images. Every public method except bytes
 * builds a request, usually through auth so it carries the bearer token, and sends it through
 * call. call turns a 401 response into Unauthorized, any other failure into HttpFailure, and a
 * success into a JSONObject. drugsOf, one and medication then turn that JSONObject into the data
 * classes.
 */
package it.synoren.medicinali

import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le chiamate al sito. Ogni risposta arriva come JSON; le liste e le singole
 * voci stanno sotto "data".
 */
object Api {

    /** Una confezione di medicinale, come la mostra il telefono. */
    data class Medication(
        val id: Long,
        val brand: String,
        /** "principio attivo · confezione": è il secondo rigo sotto il nome. */
        val detail: String,
        val pills: Int,
        val blisters: Int,
        val needsRefill: Boolean,
        val days: Int?,
        val onHand: String,
        val shortfall: String,
        val timer: String,
        /** Istante della soglia in millisecondi, se il sito lo manda. */
        val thresholdAt: Long?,
        val alertAt: Int
    )

    /**
     * Built only by drug(). pills and units are null when the key is missing or JSON null, and the
     * text fields are empty strings when missing.
     */
    data class Drug(
        val id: Long,
        val brand: String,
        val packaging: String,
        val ingredient: String,
        val company: String,
        val aic: String,
        val imageUrl: String,
        val barcodeUrl: String,
        val pills: Int?,
        /** Compresse in un blister. */
        val units: Int?
    )

    /** Cosa arriva da una ricerca, insieme a quello che il sito ci vuole dire. */
    data class Search(val message: String?, val drugs: List<Drug>)

    data class User(val name: String, val email: String)

    /** 401: il token non vale più. */
    class Unauthorized : Exception()

    /**
     * The message is the server's own "message" text when the error body has one, otherwise a
     * generic text with the status code.
     */
    class HttpFailure(message: String) : Exception(message)

    /**
     * Read once, when Api is first used, so the system property must be set before any call to
     * change the site.
     */
    val BASE: String = System.getProperty("medicinali.api", "https://farmaci.example")

    /**
     * Shared by every call except readPhoto, which goes through photoClient.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /* Leggere una foto richiede più tempo: timeout di lettura più lungo. */
    private val photoClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    // --- login -------------------------------------------------------------

    /** Scambia il codice del browser con un [Pair] di token e utente. */
    fun exchange(code: String): Pair<String, User> {
        /**
         * The code goes in as a form field.
         */
        val body = FormBody.Builder().add("code", code).build()
        val json = call(
            Request.Builder()
                .url("$BASE/api/v1/auth/exchange")
                .post(body)
                .build()
        )
        /**
         * getJSONObject and getString throw JSONException when "user" or "token" is missing, so a
         * partial reply never yields a half-filled pair.
         */
        val user = json.getJSONObject("user")
        return json.getString("token") to User(
            name = user.optString("name"),
            email = user.optString("email")
        )
    }

    // --- scorte ------------------------------------------------------------

    fun medications(token: String): List<Medication> {
        val req = auth(token, "$BASE/api/v1/medications").get().build()
        return medicationsOf(call(req).getJSONArray("data"))
    }

    /** Segna una compressa presa. */
    fun takePill(token: String, id: Long): Medication = one(
        call(auth(token, "$BASE/api/v1/medications/$id/pill").post(FormBody.Builder().build()).build())
    )

    /** Segna un blister preso. */
    fun takeBlister(token: String, id: Long): Medication = one(
        call(auth(token, "$BASE/api/v1/medications/$id/blister").post(FormBody.Builder().build()).build())
    )

    /** Carico di [quantity] confezioni. */
    fun restock(token: String, id: Long, quantity: Int): Medication = one(
        call(
            auth(token, "$BASE/api/v1/medications/$id/restock")
                .post(FormBody.Builder().add("quantity", quantity.toString()).build())
                .build()
        )
    )

    /** Aggiunge un farmaco scelto da un risultato di ricerca. */
    fun add(token: String, drug: Drug, pills: Int, units: Int?, box: Int?, perDay: String, alertAt: Int): Medication {
        // brand_name is sent from the search result, so the server gets the name exactly as it was
        // shown.
        val b = FormBody.Builder()
            .add("drug_id", drug.id.toString())
            .add("brand_name", drug.brand)
            .add("pills", pills.toString())
            .add("alert_at", alertAt.toString())
        // Zero or negative counts are left out rather than sent.
        if (units != null && units > 0) b.add("units_per_blister", units.toString())
        // The box size falls back to the drug's pills only when box is null. With box = null and
        // drug.pills = 20, pills_per_box=20 is sent. With box = 0, nothing is sent and there is no
        // fallback.
        val perBox = box ?: drug.pills
        if (perBox != null && perBox > 0) b.add("pills_per_box", perBox.toString())
        // Accepts a decimal comma: " 1,5 " becomes "1.5". A blank field leaves doses_per_day out.
        val daily = perDay.trim().replace(',', '.')
        if (daily.isNotEmpty()) b.add("doses_per_day", daily)
        return one(call(auth(token, "$BASE/api/v1/medications").post(b.build()).build()))
    }

    /**
     * Same form as add, but with no drug_id and no fallback for the box size, because there is no
     * search result to take it from.
     */
    fun addManual(token: String, brand: String, pills: Int, units: Int?, box: Int?, perDay: String, alertAt: Int): Medication {
        val b = FormBody.Builder()
            .add("brand_name", brand)
            .add("pills", pills.toString())
            .add("alert_at", alertAt.toString())
        if (units != null && units > 0) b.add("units_per_blister", units.toString())
        if (box != null && box > 0) b.add("pills_per_box", box.toString())
        val daily = perDay.trim().replace(',', '.')
        if (daily.isNotEmpty()) b.add("doses_per_day", daily)
        return one(call(auth(token, "$BASE/api/v1/medications").post(b.build()).build()))
    }

    // --- cerca -------------------------------------------------------------

    fun search(token: String, query: String): Search {
        // URLEncoder uses form encoding, so "tachipirina 500" becomes "tachipirina+500".
        val url = "$BASE/api/v1/drugs?q=" + URLEncoder.encode(query, "UTF-8")
        val req = auth(token, url).get().build()
        val json = call(req)
        // The message is null when the key is absent, JSON null, or blank.
        val message = if (json.isNull("message")) null else json.optString("message").ifBlank { null }
        return Search(message, drugsOf(json))
    }

    /** Riconosce i farmaci da un testo. */
    fun read(token: String, text: String): List<Drug> {
        // The text travels as a JSON body {"text": ...}. The same endpoint takes the photo as
        // multipart in readPhoto.
        val body = JSONObject().put("text", text)
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = auth(token, "$BASE/api/v1/drugs/read").post(body).build()
        return drugsOf(call(req))
    }

    /** Riconosce i farmaci da una foto della confezione. */
    fun readPhoto(token: String, jpeg: ByteArray): Search {
        // Sent as the multipart field "image" with a fixed file name. The reply is read through
        // photoClient, which waits up to 90 s.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "scatola.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = auth(token, "$BASE/api/v1/drugs/read").post(body).build()
        val json = call(req, photoClient)
        // The note comes from "note", not from "message" as it does in search.
        return Search(json.optString("note").ifBlank { null }, drugsOf(json))
    }

    // --- immagini ----------------------------------------------------------

    /** I byte di un'immagine, o `null` se non c'è niente da vedere. */
    fun bytes(url: String): ByteArray? {
        // No auth header is sent here. A non-2xx status gives null, while network errors from
        // execute still throw IOException.
        if (url.isBlank()) return null
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.bytes()
        }
    }

    // --- di qui in poi -----------------------------------------------------

    private fun auth(token: String, url: String) = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")

    /**
     * The body is read in full before the status is checked, so its error message is still
     * available. use closes the response in every case.
     */
    private fun call(req: Request, http: OkHttpClient = client): JSONObject {
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // This is checked before isSuccessful so that an expired token gets its own exception
            // type, which callers can catch apart from other failures.
            if (resp.code == 401) throw Unauthorized()
            if (!resp.isSuccessful) {
                // runCatching covers non-JSON error pages. A 502 HTML page gives "Errore dal
                // server (502).".
                val msg = runCatching { JSONObject(body).optString("message") }.getOrNull()
                throw HttpFailure(msg?.ifBlank { null } ?: "Errore dal server (${resp.code}).")
            }
            // An empty successful body becomes an empty object. Callers that need "data" through
            // getJSONObject then throw JSONException.
            return if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    }

    private fun drugsOf(json: JSONObject): List<Drug> {
        // A missing or non-array "data" gives an empty list instead of an error.
        val arr = json.optJSONArray("data") ?: return emptyList()
        return List(arr.length()) { drug(arr.getJSONObject(it)) }
    }

    private fun drug(o: JSONObject) = Drug(
        id = o.getLong("id"),
        brand = o.optString("brand_name"),
        packaging = o.optString("packaging"),
        ingredient = o.optString("active_ingredient"),
        company = o.optString("company"),
        aic = o.optString("aic"),
        imageUrl = o.optString("image_url"),
        barcodeUrl = o.optString("barcode_url"),
        pills = if (o.isNull("pills")) null else o.optInt("pills"),
        units = if (o.isNull("units_per_blister")) null else o.optInt("units_per_blister")
    )

    /**
     * Used by every call that changes one medication, since the server returns the updated item
     * under "data".
     */
    private fun one(json: JSONObject) = medication(json.getJSONObject("data"))

    private fun medicationsOf(arr: JSONArray): List<Medication> = List(arr.length()) {
        medication(arr.getJSONObject(it))
    }

    private fun medication(o: JSONObject): Medication {
        // Blank parts are dropped, so only one of them gives no separator. "Paracetamolo" and "20
        // compresse" give "Paracetamolo · 20 compresse", while "Paracetamolo" and "" give
        // "Paracetamolo".
        val detail = listOf(o.optString("active_ingredient"), o.optString("packaging"))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        // pills takes pills_left when the key is present, even if it is null, in which case optInt
        // gives 0. Otherwise it takes blisters. days is null when days_remaining is absent or
        // null.
        return Medication(
            id = o.getLong("id"),
            brand = o.optString("brand_name"),
            detail = detail,
            /* Senza pills_left si usa il numero di blister. */
            pills = if (o.has("pills_left")) o.optInt("pills_left") else o.optInt("blisters"),
            blisters = o.optInt("blisters"),
            needsRefill = o.optBoolean("needs_refill"),
            days = if (o.isNull("days_remaining")) null else o.optInt("days_remaining"),
            onHand = o.optString("on_hand"),
            shortfall = o.optString("shortfall"),
            timer = o.optString("timer"),
            thresholdAt = o.optString("threshold_at").ifBlank { null }?.let {
                // Only ISO-8601 instants with a zone, such as "2000-01-01T08:00:00Z", parse.
                // Anything else becomes null instead of failing the whole item.
                runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
            },
            alertAt = o.optInt("alert_at")
        )
    }
}
