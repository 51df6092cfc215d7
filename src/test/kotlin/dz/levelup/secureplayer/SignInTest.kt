package dz.levelup.secureplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : StandInTest() {
    /**
     * Builds a VIEW intent with the token in the t query parameter, which launch then resolves
     * through the manifest's intent filters.
     */
    private fun link(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("levelup-player://login?t=$token"))

    /**
     * Fills both fields and clicks the button. The request then runs off the main thread, so
     * callers must wait with until before checking results.
     */
    private fun submit(activity: Activity, identifier: String, password: String) {
        activity.findViewById<EditText>(R.id.identifier).setText(identifier)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.loginButton).performClick()
    }

    private fun assertOpenedCatalog(activity: Activity) {
        // until idles the main looper, so the background reply gets delivered before the started
        // activity and the token are checked.
        until { activity.isFinishing }
        assertEquals(CatalogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNotNull(SecureStore(app).accessToken)
    }

    @Test
    fun passwordOpensTheCatalogAndStoresTheToken() {
        val activity = launch(launcherIntent).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginForm).visibility)
        submit(activity, "amina@levelup.example", "Lecon-2026")
        assertOpenedCatalog(activity)
    }

    @Test
    fun refusalShowsTheServerMessageAndOtherFailuresTheGenericText() {
        val activity = launch(launcherIntent).get()
        val button = activity.findViewById<Button>(R.id.loginButton)
        val status = activity.findViewById<TextView>(R.id.status)
        submit(activity, "amina@levelup.example", "faux")
        // The test treats the button being enabled again as the sign that the reply has been
        // handled.
        until { button.isEnabled }
        assertEquals("Identifiant ou mot de passe incorrect. (401)", status.text.toString())

        // The property is changed in the middle of the test and the next request must use it. A
        // closed port gives a connection failure rather than an HTTP status, so the generic text
        // carries no code and no token is stored.
        System.setProperty("levelup.apiBaseUrl", deadBaseUrl())
        submit(activity, "amina@levelup.example", "Lecon-2026")
        until { button.isEnabled }
        assertEquals("Connexion impossible. Vérifiez votre connexion internet, puis réessayez.", status.text.toString())
        assertNull(SecureStore(app).accessToken)
    }

    @Test
    fun pendingDeviceShowsTheApprovalTextAndStays() {
        val activity = launch(launcherIntent).get()
        // For this account the server's reply asks for approval: the status mentions it, the
        // activity stays open and nothing is started.
        submit(activity, "karim@levelup.example", "Karim-2026")
        val status = activity.findViewById<TextView>(R.id.status)
        until { status.text.contains("approbation") }
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linkSignsInOnAFreshStartAndWhileOpen() {
        assertOpenedCatalog(launch(link("lien-amina-1")).get())

        // Clearing the session makes the launcher show the form again, so the link delivered by
        // newIntent, not a stored token, is what opens the catalog.
        SecureStore(app).clearSession()
        val controller = launch(launcherIntent)
        // newIntent hands the link to the activity that is already running, as a second tap on a
        // link would.
        controller.newIntent(link("lien-amina-2"))
        assertOpenedCatalog(controller.get())
    }

    @Test
    fun refusedLinkRevealsTheForm() {
        val activity = launch(link("lien-amina-1")).get()
        // Waits until the first use has gone through, so the server has already spent this token
        // before it is used again.
        until { activity.isFinishing }
        SecureStore(app).clearSession()

        // A link works once.
        val again = launch(link("lien-amina-1")).get()
        val form = again.findViewById<View>(R.id.loginForm)
        // The reused token is refused with 401, and the form becomes visible once that refusal
        // reaches the main thread.
        until { form.visibility == View.VISIBLE }
        assertEquals(
            "Ce lien de connexion n’est plus valide. Connectez-vous avec votre mot de passe. (401)",
            again.text(R.id.status),
        )
    }

    @Test
    fun storedTokenSkipsTheForm() {
        // signIn stores a token directly, so a plain launch must skip the form and go straight to
        // the catalog.
        signIn()
        assertOpenedCatalog(launch(launcherIntent).get())
    }
}
