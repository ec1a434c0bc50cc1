package it.synoren.medicinali

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Site

/** The site's stand-in on 127.0.0.1, with Api.BASE pointed at it before Api is first used. */
object Stub {
    val site: Site by lazy { Site().also { System.setProperty("medicinali.api", it.base) } }
    private var accounts = 0

    /** Where the site's sign-in sends the browser back, as a browser following [url] sees it. */
    fun redirect(url: String = "${site.base}/auth/google?login_hint=conto${++accounts}@example.com"): String {
        val http = URL(url).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        return http.getHeaderField("Location")
    }

    /** Signs a new account in, as LoginActivity would, and stores its token. */
    fun signIn(): String {
        val code = Uri.parse(redirect()).getQueryParameter("code")!!
        return Api.exchange(code).first.also { Session.save(RuntimeEnvironment.getApplication(), it) }
    }

    /** Runs the main looper until [done], while the app's calls to the site run on their own threads. */
    fun idle(done: () -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("the screen did not get there")
    }
}

/** The rows that this list shows. */
fun RecyclerView.rows(): List<View> = (0 until childCount).map(::getChildAt)

/** The views of [type] under this one, in layout order. */
fun <T : View> View.findAll(type: Class<T>): List<T> =
    listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).findAll(type) } else emptyList()
