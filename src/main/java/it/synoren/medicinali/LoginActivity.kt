/*
 * Signs the user in with Google through a Custom Tab and turns the returned deep link into a
 * stored session. openGoogle saves a random state and opens the site's auth page. The redirect
 * comes back through onCreate or onNewIntent, and handleIntent checks it before exchanging the
 * code on the IO dispatcher. On success Session.save stores the token and openHome starts
 * MainActivity; openHome also runs at once whenever a token already exists.
 */
package it.synoren.medicinali

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import it.synoren.medicinali.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    /**
     * Set while an exchange runs, so a repeated deep link cannot start a second one; it is reset
     * only on failure, since success finishes the activity.
     */
    private var exchanging = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a saved token the layout is never inflated, so binding stays uninitialised on this
        // path.
        if (Session.token(this) != null) return openHome()
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.loginButton.setOnClickListener { openGoogle() }
        // In caso di deep link al riavvio dell'activity
        handleIntent(intent)
    }

    /** Riceve il deep-link quando il Custom Tab restituisce il codice. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (Session.token(this) != null) return openHome()
        // handleIntent touches binding, which onCreate leaves unset when it returns early.
        if (::binding.isInitialized) handleIntent(intent)
    }

    private fun openGoogle() {
        // Il sito rimanda lo state nel deep-link: solo un codice chiesto da qui viene scambiato.
        val state = UUID.randomUUID().toString()
        // commit writes synchronously, so the state is on disk before the browser takes over, even
        // if this process is then killed.
        getSharedPreferences(LOGIN, MODE_PRIVATE).edit().putString(STATE, state).commit()
        val uri = Uri.parse("${Api.BASE}/auth/google?mobile=1&state=$state")
        CustomTabsIntent.Builder()
            .setShowTitle(false)
            .build()
            .launchUrl(this, uri)
    }

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "medicinali" || data.host != "auth") return
        if (data.getQueryParameter("error") != null) {
            toast("Accesso Google non riuscito.")
            return
        }
        val code = data.getQueryParameter("code")
        if (code.isNullOrBlank() || exchanging) return
        val login = getSharedPreferences(LOGIN, MODE_PRIVATE)
        val state = login.getString(STATE, null)
        // A missing stored state or a mismatch drops the link without a message.
        if (state == null || state != data.getQueryParameter("state")) return
        // Removing the state lets each state value serve one exchange, so a replayed link fails
        // the check above.
        login.edit().remove(STATE).commit()
        exchanging = true
        binding.loginProgress.visibility = View.VISIBLE
        binding.loginButton.isEnabled = false
        lifecycleScope.launch {
            try {
                // Api.exchange returns a pair whose second value is not used here.
                val (token, _) = withContext(Dispatchers.IO) { Api.exchange(code) }
                Session.save(this@LoginActivity, token)
                // Consuma il deep-link.
                setIntent(Intent(this@LoginActivity, LoginActivity::class.java))
                openHome()
            } catch (e: Exception) {
                exchanging = false
                // Se una sessione è già presente si prosegue comunque.
                if (Session.token(this@LoginActivity) != null) {
                    openHome()
                    return@launch
                }
                binding.loginProgress.visibility = View.GONE
                binding.loginButton.isEnabled = true
                toast(e.message ?: "Accesso non riuscito.")
            }
        }
    }

    private fun openHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private companion object {
        const val LOGIN = "accesso"
        const val STATE = "state"
    }
}
