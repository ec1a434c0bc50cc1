package it.synoren.medicinali

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun site() {
        // Reading the lazy property starts the server and sets medicinali.api. This has to happen
        // before anything first reads Api.BASE, so it runs before every test.
        Stub.site
    }

    @Test
    fun withoutTokenTheAppOpensTheLoginScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The intent MainActivity started is passed into buildActivity, so LoginActivity is built
        // from the very intent it was sent.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
    }

    @Test
    fun signingInThroughTheSiteSavesTheTokenAndOpensTheStock() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<View>(R.id.loginButton).performClick()
        val tab = shadowOf(login).nextStartedActivity
        // Stub.redirect fetches this URL with redirects turned off. Site copies the state back
        // into its Location header, so the returned link carries the state LoginActivity made.
        assertTrue(tab.dataString!!.startsWith("${Api.BASE}/auth/google?mobile=1&state="))
        // The browser follows the site's sign-in, which sends it back to the app.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Stub.redirect(tab.dataString!!))))
        // The code exchange runs off the main thread, so the test idles the main looper until
        // Session holds a token instead of asserting at once.
        Stub.idle { Session.token(app) != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)

        // With the token now saved, a new LoginActivity goes straight on to MainActivity with no
        // click.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRefusedOrUnknownSignInSavesNothing() {
        val refused = Intent(Intent.ACTION_VIEW, Uri.parse("medicinali://auth?error=access_denied"))
        Robolectric.buildActivity(LoginActivity::class.java, refused).setup()
        assertEquals("Accesso Google non riuscito.", ShadowToast.getTextOfLatestToast())
        assertNull(Session.token(app))

        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val button = controller.get().findViewById<View>(R.id.loginButton)
        button.performClick()
        val state = shadowOf(controller.get()).nextStartedActivity.data!!.getQueryParameter("state")
        // Here the state matches this sign-in, but Site never issued the code. Site's exchange
        // therefore answers 422 with the toast's text. The test waits for the button to be
        // enabled, then checks that nothing was saved.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("medicinali://auth?code=sconosciuto&state=$state")))
        Stub.idle { button.isEnabled }
        assertEquals("Codice di accesso non valido o già usato.", ShadowToast.getTextOfLatestToast())
        assertNull(Session.token(app))
    }

    @Test
    fun aCodeThatTheAppDidNotAskForIsNotExchanged() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val button = controller.get().findViewById<View>(R.id.loginButton)
        button.performClick()
        // Another account's code, from a link that this sign-in did not start.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Stub.redirect())))
        assertTrue(button.isEnabled)
        assertNull(Session.token(app))
    }
}
