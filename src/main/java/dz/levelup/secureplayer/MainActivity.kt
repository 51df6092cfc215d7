/*
 * Signs the student in, either with an identifier and password or with a token carried by a launch
 * link, then hands off to the catalog. onCreate takes a link token only on a fresh launch. If no
 * link is pending and a token is already stored, it skips the screen entirely. Both login paths
 * call the API on a worker thread, store the returned token and return to the UI thread through
 * onAuthenticated. onAuthenticated either reports that the device awaits approval or opens the
 * catalog in a cleared task. onNewIntent feeds later links into the same flow.
 */
package dz.levelup.secureplayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The secure flag is set before super.onCreate and before any view exists, so the window
        // is never shown unprotected.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        val launchedFromHistory = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        // A restored state or a launch from recents yields no token, so an old link is not
        // replayed.
        val pendingLaunchToken = if (savedInstanceState == null && !launchedFromHistory) launchTokenFrom(intent) else null
        // Clears the link data from the kept intent so later reads of `intent` no longer see the
        // token.
        consumeLaunchLink()
        if (savedInstanceState == null && pendingLaunchToken == null && SecureStore(this).accessToken != null) {
            // Already signed in: as task root it opens the catalog and keeps the task; otherwise
            // it simply finishes. It returns before setContentView, so no view is created.
            if (isTaskRoot) openCatalog(fullName = null, clearTask = false) else finish()
            return
        }
        setContentView(R.layout.activity_main)
        val identifier = findViewById<EditText>(R.id.identifier)
        val password = findViewById<EditText>(R.id.password)
        val status = findViewById<TextView>(R.id.status)
        val button = findViewById<Button>(R.id.loginButton)
        val loginForm = findViewById<View>(R.id.loginForm)
        val progress = findViewById<ProgressBar>(R.id.loginProgress)
        val brandHeader = findViewById<View>(R.id.brandHeader)
        brandHeader.alpha = 0f
        brandHeader.translationY = -18f
        brandHeader.animate().alpha(1f).translationY(0f).setDuration(650).start()
        val loginCard = findViewById<View>(R.id.loginCard)
        loginCard.alpha = 0f
        loginCard.translationY = 28f
        loginCard.animate().alpha(1f).translationY(0f).setStartDelay(140).setDuration(700).start()

        // With a link pending the form is not revealed here; loginWithLink reveals it only if the
        // link login fails.
        if (pendingLaunchToken != null) {
            loginWithLink(pendingLaunchToken)
        } else {
            revealLoginForm(loginForm, delay = 260L)
        }

        button.setOnClickListener {
            // Disabled so repeated taps cannot start parallel logins; it is re-enabled on error or
            // in onAuthenticated.
            button.isEnabled = false
            progress.visibility = View.VISIBLE
            status.text = "Vérification du compte et de l’appareil…"
            thread {
                try {
                    val store = SecureStore(this)
                    val result = SecureVideoApi(applicationContext).login(
                        identifier = identifier.text.toString(),
                        password = password.text.toString(),
                        installationId = store.installationId,
                    )
                    // The token is saved before the pending check, so a device awaiting approval
                    // still keeps it.
                    store.accessToken = result.token
                    runOnUiThread { onAuthenticated(result, status, button) }
                } catch (error: Exception) {
                    runOnUiThread {
                        status.text = humanError(error)
                        progress.visibility = View.GONE
                        button.isEnabled = true
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a valid link token are ignored and the current intent is kept.
        val launchToken = launchTokenFrom(intent) ?: return
        setIntent(intent)
        consumeLaunchLink()
        loginWithLink(launchToken)
    }

    /**
     * Looks views up by id, so the content view must already be set.
     */
    private fun loginWithLink(launchToken: String) {
        val status = findViewById<TextView>(R.id.status)
        val button = findViewById<Button>(R.id.loginButton)
        val progress = findViewById<ProgressBar>(R.id.loginProgress)
        status.text = "Connexion à votre espace…"
        progress.visibility = View.VISIBLE
        thread {
            try {
                val store = SecureStore(this)
                val result = SecureVideoApi(applicationContext).linkLogin(
                    launchToken = launchToken,
                    installationId = store.installationId,
                )
                store.accessToken = result.token
                runOnUiThread { onAuthenticated(result, status, button) }
            } catch (error: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    status.text = humanError(error)
                    // On failure the password form appears as a fallback.
                    revealLoginForm(findViewById(R.id.loginForm))
                }
            }
        }
    }

    private fun consumeLaunchLink() {
        if (intent?.data != null) intent.data = null
    }

    private fun onAuthenticated(
        result: SecureVideoApi.LoginResult,
        status: TextView,
        button: Button,
    ) {
        button.isEnabled = true
        findViewById<ProgressBar>(R.id.loginProgress).visibility = View.GONE
        // While pending, the user stays on this screen with the button usable again.
        if (result.pending) {
            status.text = "Cet appareil est en attente d’approbation par Level Up Academy."
        } else {
            openCatalog(result.fullName, clearTask = true)
        }
    }

    private fun openCatalog(fullName: String?, clearTask: Boolean) {
        val intent = Intent(this, CatalogActivity::class.java)
        if (fullName != null) intent.putExtra("fullName", fullName)
        // Clearing the task means Back from the catalog cannot return to the login screen; in both
        // cases this activity finishes.
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun revealLoginForm(loginForm: View, delay: Long = 0L) {
        // Already visible means no change, so a repeated call does not restart the fade.
        if (loginForm.visibility == View.VISIBLE) return
        loginForm.visibility = View.VISIBLE
        loginForm.alpha = 0f
        loginForm.animate()
            .alpha(1f)
            .setStartDelay(delay)
            .setDuration(500)
            .start()
    }

    private fun launchTokenFrom(intent: Intent?): String? {
        val data = intent?.data ?: return null
        // Only the "levelup-player" scheme with host "login" is accepted; the token is query
        // parameter "t". A missing or blank value gives null.
        if (data.scheme != "levelup-player" || data.host != "login") return null
        return data.getQueryParameter("t")?.takeIf(String::isNotBlank)
    }

    companion object {
        /**
         * A SecurityException's message is shown as is. Every other exception, server errors
         * included, gets the generic connection text.
         */
        internal fun humanError(error: Exception): String =
            when (error) {
                is SecurityException -> error.message ?: "Accès refusé"
                else -> "Connexion impossible. Vérifiez votre connexion internet, puis réessayez."
            }
    }
}
