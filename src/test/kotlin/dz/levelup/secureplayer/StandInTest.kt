/*
 * Base class for Robolectric tests that run the real activities against a StandInServer on a free
 * local port. Before each test it installs AndroidKeyStoreStandIn, starts a fresh server and
 * points levelup.apiBaseUrl at it; after each test it drains the main looper, stops the server and
 * clears the property. Tests start activities with launch, openPlayer or follow. They then call
 * until so that replies from background threads reach the main thread before anything is asserted.
 */
package dz.levelup.secureplayer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import dz.levelup.secureplayer.stubs.AndroidKeyStoreStandIn
import dz.levelup.secureplayer.stubs.StandInServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the app in Robolectric against a fresh stand-in server, signed out. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    protected lateinit var server: StandInServer
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val launcherIntent: Intent
        get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)

    @Before
    fun startServer() {
        // This must come before anything touches SecureStore, which encrypts through an
        // AndroidKeyStore provider.
        AndroidKeyStoreStandIn.install()
        // A new server per test starts again from the seed, so notes, progress, summaries and
        // spent link tokens never carry over between tests.
        server = StandInServer().start()
        System.setProperty("levelup.apiBaseUrl", server.baseUrl)
    }

    @After
    fun stopServer() {
        // Replies still in flight land here rather than in the next test's main looper.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        System.clearProperty("levelup.apiBaseUrl")
    }

    /** Idles the main looper until the app's threads have reported back and [done] holds. */
    protected fun until(done: () -> Boolean) {
        // The deadline uses real wall-clock time, because the app's requests run on real threads.
        // Each pass idles the looper, checks the condition, fails once 10 s have passed, and
        // otherwise sleeps 10 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "Condition not reached in 10 s" }
            Thread.sleep(10)
        }
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Starts the activity that the manifest resolves for [intent], as Android would. */
    @Suppress("UNCHECKED_CAST")
    protected fun launch(intent: Intent): ActivityController<Activity> {
        // Resolving through the package manager lets the manifest's intent filters choose the
        // activity. The !! fails the test when nothing matches.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // Making the intent explicit means the built activity receives the same intent that was
        // resolved.
        intent.setClassName(info.packageName, info.name)
        // setup drives the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup()
    }

    /** Follows the intent that [from] started, as the system would. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> follow(from: Activity): ActivityController<T> {
        // Takes the next recorded start from the source activity and consumes it; if none was
        // recorded, the !! fails the test.
        val intent = shadowOf(from).nextStartedActivity!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** Opens the player on a lesson of the first course, as the catalog does. */
    protected fun openPlayer(videoId: String): ActivityController<SecurePlayerActivity> {
        val intent = Intent(app, SecurePlayerActivity::class.java)
            .putExtra(SecurePlayerActivity.EXTRA_COURSE_ID, "course-echo")
            .putExtra(SecurePlayerActivity.EXTRA_VIDEO_ID, videoId)
        return Robolectric.buildActivity(SecurePlayerActivity::class.java, intent).setup()
    }

    protected fun signIn(identifier: String = "amina@levelup.example", password: String = "Lecon-2026"): String {
        val store = SecureStore(app)
        // Logs in through the API with this installation's id and stores the token as a completed
        // login would. It returns the token so tests can make direct API calls with it.
        return SecureVideoApi(app).login(identifier, password, store.installationId).token.also { store.accessToken = it }
    }

    /** An address on this machine where nothing listens. */
    protected fun deadBaseUrl(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/api/v1/" }
}
