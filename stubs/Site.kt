/*
 * Stand-in for the site behind Api.BASE, which can't be had here: a small working server of the
 * API that Api.kt calls, on 127.0.0.1, keeping its accounts and stock in memory and its catalogue
 * in stubs/catalogue.tsv. Two parts of the real site are not rebuilt: Google sign-in (GET
 * /auth/google hands out a one-time code at once, for the account named by login_hint, and sends
 * the app's state back with it) and reading a box photo (POST /api/v1/drugs/read with an image
 * decodes the pack's barcode in it).
 */
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.Code39Writer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers every request in one handler that runs under a lock on this instance, so the code, token
 * and stock maps and the id counter are touched by one request at a time. A one-time code from
 * /auth/google is removed when /api/v1/auth/exchange turns it into a bearer token. Later API paths
 * look that token up to reach the caller's own stock list, which is created empty on first use.
 * Errors are raised as Failure and come back as JSON with a message and that status. A
 * medication's pills count down at its daily dose from when it was added or last changed, so 30
 * pills, alert at 10 and 2 a day put the threshold 10 days after that time. Drug search matches an
 * AIC code with or without a leading A, or a brand or ingredient in any case.
 */
class Site(port: Int = 0) {
    private class Pack(
        val id: Long, val aic: String, val brand: String, val ingredient: String,
        val packaging: String, val company: String, val pills: Int?, val units: Int?
    )

    private class Medication(
        val id: Long, val brand: String, val ingredient: String, val packaging: String,
        var pills: Int, val alertAt: Int, val units: Int?, val perDay: Double?,
        /** When [pills] was last counted: the threshold runs from here at [perDay]. */
        var since: Long
    )

    private class Failure(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    private val catalogue = File("stubs/catalogue.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("\t") }
        .map { Pack(it[0].toLong(), it[1], it[2], it[3], it[4], it[5], it[6].toIntOrNull(), it[7].toIntOrNull()) }
    private val codes = mutableMapOf<String, String>()
    private val accounts = mutableMapOf<String, String>()
    private val stock = mutableMapOf<String, MutableList<Medication>>()
    private var nextId = 1L

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = exchange.requestURI.path
        val query = form(exchange.requestURI.rawQuery)
        try {
            when {
                path == "/auth/google" -> {
                    val code = UUID.randomUUID().toString()
                    codes[code] = query["login_hint"] ?: "utente@example.com"
                    val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
                    exchange.responseHeaders.add("Location", "medicinali://auth?code=$code$state")
                    exchange.sendResponseHeaders(302, -1)
                }
                path.startsWith("/images/pack/") -> png(exchange, packImage())
                path.startsWith("/images/barcode/") -> {
                    val pack = pack(path.substringAfterLast("/").removeSuffix(".png"))
                    png(exchange, MatrixToImageWriter.toBufferedImage(Code39Writer().encode("A${pack.aic}", BarcodeFormat.CODE_39, 360, 90)))
                }
                path == "/api/v1/auth/exchange" -> {
                    val account = codes.remove(form(exchange.body())["code"])
                        ?: throw Failure(422, "Codice di accesso non valido o già usato.")
                    val token = UUID.randomUUID().toString()
                    accounts[token] = account
                    json(exchange, 200, JSONObject().put("token", token)
                        .put("user", JSONObject().put("name", account.substringBefore("@")).put("email", account)))
                }
                else -> {
                    val account = accounts[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                        ?: throw Failure(401, "Accesso scaduto.")
                    json(exchange, 200, api(exchange, path, query, stock.getOrPut(account) { mutableListOf() }))
                }
            }
        } catch (failure: Failure) {
            json(exchange, failure.status, JSONObject().put("message", failure.message))
        }
    }

    private fun api(exchange: HttpExchange, path: String, query: Map<String, String>, mine: MutableList<Medication>): JSONObject {
        val post = exchange.requestMethod == "POST"
        val parts = path.removePrefix("/api/v1/").split("/")
        val now = System.currentTimeMillis()
        return when {
            parts == listOf("medications") && !post ->
                JSONObject().put("data", JSONArray(mine.map { medication(it, now) }))
            parts == listOf("medications") -> {
                val fields = form(exchange.body())
                val brand = fields["brand_name"].orEmpty().trim()
                val pills = fields["pills"]?.toIntOrNull()
                if (brand.isEmpty() || pills == null || pills < 0) throw Failure(422, "Servono il nome e il numero di pastiglie.")
                val drug = fields["drug_id"]?.let { pack(it) }
                val perDay = fields["doses_per_day"]?.let { it.toDoubleOrNull() ?: throw Failure(422, "Dose giornaliera non valida.") }
                val added = Medication(
                    nextId++, brand, drug?.ingredient.orEmpty(), drug?.packaging.orEmpty(), pills,
                    fields["alert_at"]?.toIntOrNull() ?: 0, fields["units_per_blister"]?.toIntOrNull() ?: drug?.units,
                    perDay, now
                )
                mine += added
                JSONObject().put("data", medication(added, now))
            }
            parts.size == 3 && parts[0] == "medications" && post -> {
                val item = mine.find { it.id.toString() == parts[1] } ?: throw Failure(404, "Medicinale non trovato.")
                item.pills = when (parts[2]) {
                    "pill" -> maxOf(0, item.pills - 1)
                    "blister" -> maxOf(0, item.pills - (item.units ?: throw Failure(422, "Non so quante pastiglie ha un blister.")))
                    "restock" -> item.pills + (form(exchange.body())["quantity"]?.toIntOrNull()?.takeIf { it > 0 }
                        ?: throw Failure(422, "Quante pastiglie hai ritirato?"))
                    else -> throw Failure(404, "Azione sconosciuta.")
                }
                item.since = now
                JSONObject().put("data", medication(item, now))
            }
            parts == listOf("drugs") && !post -> {
                val q = query["q"].orEmpty().trim()
                val found = find(q)
                drugs(found).apply { if (found.isEmpty()) put("message", "Nessuna confezione trovata per «$q».") }
            }
            parts == listOf("drugs", "read") && post -> {
                val body = exchange.body()
                val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
                if (type.startsWith("application/json")) {
                    val text = JSONObject(String(body)).optString("text")
                    return drugs(catalogue.filter { text.contains(it.brand, true) || text.contains(it.aic) })
                }
                val code = image(body, type.substringAfter("boundary=", ""))?.let(::barcode)
                    ?: return drugs(emptyList()).put("note", "Non leggo il codice sulla scatola: cerca per nome.")
                val found = find(code)
                drugs(found).apply { if (found.isEmpty()) put("note", "Il codice $code non è nel prontuario.") }
            }
            else -> throw Failure(404, "Pagina non trovata.")
        }
    }

    private fun medication(item: Medication, now: Long): JSONObject {
        val perDay = item.perDay?.takeIf { it > 0 }
        val reachedBy = perDay?.takeIf { item.pills > item.alertAt }
            ?.let { item.since + ((item.pills - item.alertAt) / it * DAY).toLong() }
        val reached = item.pills <= item.alertAt || (reachedBy != null && reachedBy <= now)
        val units = item.units?.takeIf { it > 0 }
        val loose = if (units == null) 0 else item.pills % units
        val blisters = if (units == null) 0 else item.pills / units
        return JSONObject()
            .put("id", item.id)
            .put("brand_name", item.brand)
            .put("active_ingredient", item.ingredient)
            .put("packaging", item.packaging)
            .put("pills_left", item.pills)
            .put("blisters", blisters)
            .put("needs_refill", item.pills <= item.alertAt)
            .put("days_remaining", perDay?.let { (item.pills / it).toInt() } ?: JSONObject.NULL)
            .put("alert_at", item.alertAt)
            .put("threshold_at", reachedBy?.takeIf { !reached }?.let { Instant.ofEpochMilli(it).toString() })
            .put("timer", when {
                reached -> "Soglia raggiunta: ${item.pills} in casa, soglia a ${item.alertAt}."
                reachedBy == null -> ""
                else -> when (val days = (reachedBy - now) / DAY) {
                    0L -> "Soglia entro oggi"
                    1L -> "Soglia tra 1 giorno"
                    else -> "Soglia tra $days giorni"
                }
            })
            .put("on_hand", listOfNotNull(
                blisters.takeIf { it > 0 }?.let { "$it blister" },
                loose.takeIf { it > 0 }?.let { if (it == 1) "1 sciolta" else "$it sciolte" }
            ).joinToString(" e "))
            .put("shortfall", if (item.pills <= item.alertAt) "Per superare la soglia: +${item.alertAt - item.pills + 1}" else "")
    }

    private fun find(q: String): List<Pack> {
        if (q.isEmpty()) return emptyList()
        val code = q.removePrefix("A").removePrefix("a")
        return catalogue.filter { it.aic == code || it.brand.contains(q, true) || it.ingredient.contains(q, true) }
    }

    private fun pack(id: String) = catalogue.find { it.id.toString() == id } ?: throw Failure(422, "Confezione sconosciuta.")

    private fun drugs(packs: List<Pack>) = JSONObject().put("data", JSONArray(packs.map {
        JSONObject()
            .put("id", it.id)
            .put("brand_name", it.brand)
            .put("packaging", it.packaging)
            .put("active_ingredient", it.ingredient)
            .put("company", it.company)
            .put("aic", it.aic)
            .put("image_url", "$base/images/pack/${it.id}.png")
            .put("barcode_url", "$base/images/barcode/${it.id}.png")
            .put("pills", it.pills ?: JSONObject.NULL)
            .put("units_per_blister", it.units ?: JSONObject.NULL)
    }))

    /** The bytes of the multipart part named "image", read as Latin-1 so that each byte stays one char. */
    private fun image(body: ByteArray, boundary: String): ByteArray? {
        if (boundary.isEmpty()) return null
        val part = String(body, Charsets.ISO_8859_1).split("--$boundary").find { "name=\"image\"" in it } ?: return null
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    private fun barcode(jpeg: ByteArray): String? = runCatching {
        val picture = ImageIO.read(ByteArrayInputStream(jpeg))
        MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(picture))),
            mapOf(DecodeHintType.TRY_HARDER to true)
        ).text
    }.getOrNull()

    /** A plain placeholder for the pack's picture. */
    private fun packImage() = BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().run { color = Color(0x2E6B4F); fillRect(0, 0, 120, 80); dispose() }
    }

    private fun png(exchange: HttpExchange, picture: BufferedImage) {
        val out = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, out.size.toLong())
        exchange.responseBody.write(out)
    }

    private fun json(exchange: HttpExchange, status: Int, body: JSONObject) {
        val out = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, out.size.toLong())
        exchange.responseBody.write(out)
    }

    private fun HttpExchange.body() = requestBody.readBytes()

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun form(body: ByteArray) = form(String(body))

    private companion object {
        const val DAY = 86_400_000L
    }
}
