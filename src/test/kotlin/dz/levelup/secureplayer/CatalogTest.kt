/*
 * Runs CatalogActivity against server. Each test signs in, may seed server state and opens the
 * catalog through the launcher. It then waits with until for the worker-thread loads and checks
 * the views or the Intent the activity started.
 */
package dz.levelup.secureplayer

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import dz.levelup.secureplayer.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CatalogTest : StandInTest() {
    /** Signed in, the launcher opens the catalog, as on a return to the app. */
    private fun openCatalog(): CatalogActivity {
        val main = launch(launcherIntent).get()
        return follow<CatalogActivity>(main).get()
    }

    private val CatalogActivity.cards get() = findViewById<ViewGroup>(R.id.courseCardsContainer)

    @Test
    fun coursesShowTheirProgressAndATapOpensThePlayerAtTheNextLesson() {
        signIn()
        // Marking vid-101 done makes the first course read 1 / 3 and 33 percent, and leaves no
        // last watched lesson, as the hidden featured card shows.
        server.progress["acc-1001:vid-101"] = StandInServer.Progress(completed = true)
        val catalog = openCatalog()
        until { catalog.cards.childCount == 2 }
        val card = catalog.cards.getChildAt(0)
        assertEquals("Échographie d’urgence", card.findViewById<TextView>(R.id.courseTitle).text.toString())
        assertEquals("1 / 3 leçons terminées", card.findViewById<TextView>(R.id.courseProgress).text.toString())
        assertEquals(33, card.findViewById<ProgressBar>(R.id.courseProgressBar).progress)
        assertEquals(View.GONE, catalog.findViewById<View>(R.id.featuredCard).visibility)

        card.performClick()
        val player = shadowOf(catalog).nextStartedActivity
        assertEquals(SecurePlayerActivity::class.java.name, player.component!!.className)
        assertEquals("course-echo", player.getStringExtra(SecurePlayerActivity.EXTRA_COURSE_ID))
        // With no last watched lesson, the card opens the first lesson not done, which is vid-102.
        assertEquals("vid-102", player.getStringExtra(SecurePlayerActivity.EXTRA_VIDEO_ID))
    }

    @Test
    fun featuredCardContinuesTheLastWatchedLesson() {
        // Starting a session on vid-103 records it as last watched, and the featured card then
        // continues it.
        SecureVideoApi(app).start(signIn(), "vid-103")
        val catalog = openCatalog()
        val featured = catalog.findViewById<View>(R.id.featuredCard)
        until { featured.visibility == View.VISIBLE }
        assertEquals("Cas pratiques", catalog.text(R.id.featuredTitle))
        featured.performClick()
        assertEquals("vid-103", shadowOf(catalog).nextStartedActivity.getStringExtra(SecurePlayerActivity.EXTRA_VIDEO_ID))
    }

    @Test
    fun searchFiltersByLessonTitleAndShowsNoResult() {
        signIn()
        val catalog = openCatalog()
        until { catalog.cards.childCount == 2 }
        val search = catalog.findViewById<EditText>(R.id.catalogSearch)
        // Matches a lesson title without regard to case, so only the course that holds that lesson
        // stays.
        search.setText("fast")
        assertEquals(1, catalog.cards.childCount)
        assertEquals("Échographie d’urgence", catalog.cards.getChildAt(0).findViewById<TextView>(R.id.courseTitle).text.toString())
        // With no match, the no-result note shows and the empty-catalog note stays hidden, because
        // the catalog itself is not empty.
        search.setText("cardiologie")
        assertEquals(0, catalog.cards.childCount)
        assertEquals(View.VISIBLE, catalog.findViewById<View>(R.id.catalogNoResults).visibility)
        assertEquals(View.GONE, catalog.findViewById<View>(R.id.catalogEmpty).visibility)
    }

    @Test
    fun anErrorOffersRetry() {
        signIn()
        // The catalog request fails on this base URL, which gives the generic message and the
        // retry button.
        System.setProperty("levelup.apiBaseUrl", deadBaseUrl())
        val catalog = openCatalog()
        val retry = catalog.findViewById<View>(R.id.retryButton)
        until { retry.visibility == View.VISIBLE }
        assertTrue(catalog.text(R.id.catalogStatus).startsWith("Impossible de charger vos formations."))

        // Restored before the tap, so the retry loads the catalog and the error hides again.
        System.setProperty("levelup.apiBaseUrl", server.baseUrl)
        retry.performClick()
        until { catalog.cards.childCount == 2 }
        assertEquals(View.GONE, catalog.findViewById<View>(R.id.catalogStatus).visibility)
    }

    @Test
    fun anExpiredTokenClearsTheSessionAndReturnsToSignIn() {
        // Altering the end of the token gets it refused, and a 401 makes the catalog clear the
        // stored session and finish.
        SecureStore(app).accessToken = signIn().dropLast(4) + "AAAA"
        val catalog = openCatalog()
        until { catalog.isFinishing }
        assertNull(SecureStore(app).accessToken)
        val main = follow<MainActivity>(catalog).get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loginForm).visibility)
    }

    @Test
    fun upcomingSessionsAndTheUpdateBannerShow() {
        signIn()
        // Compared part by part as numbers, 1.10.0 is expected to count as newer while 1.4 in the
        // next test does not.
        server.androidVersion = "1.10.0"
        val catalog = openCatalog()
        val section = catalog.findViewById<View>(R.id.upcomingSection)
        until { section.visibility == View.VISIBLE }
        assertEquals("1 session à venir", catalog.text(R.id.upcomingCount))
        val item = catalog.findViewById<ViewGroup>(R.id.upcomingContainer).getChildAt(0)
        assertEquals("27", item.findViewById<TextView>(R.id.upcomingDay).text.toString())
        assertEquals("Atelier échographie", item.findViewById<TextView>(R.id.upcomingTitle).text.toString())
        assertEquals("Alger · avec Yacine Mansouri", item.findViewById<TextView>(R.id.upcomingMeta).text.toString())
        assertEquals(View.VISIBLE, catalog.findViewById<View>(R.id.updateBanner).visibility)
        assertTrue(catalog.text(R.id.updateBanner).contains("1.10.0"))
    }

    @Test
    fun noBannerWhenTheVersionIsNotNewer() {
        signIn()
        server.androidVersion = "1.4"
        val catalog = openCatalog()
        // The banner is set in the same UI post as the upcoming section, so once the section
        // shows, the banner's state is final.
        until { catalog.findViewById<View>(R.id.upcomingSection).visibility == View.VISIBLE }
        assertEquals(View.GONE, catalog.findViewById<View>(R.id.updateBanner).visibility)
    }
}
