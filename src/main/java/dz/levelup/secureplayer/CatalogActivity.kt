/*
 * Shows the signed-in learner's courses and lets them pick a lesson to play. onCreate goes to
 * sign-in when no access token is stored. Otherwise it wires search and retry, and on one
 * background thread it fetches upcoming sessions and the latest Android version. Every onResume
 * calls loadCatalog, which fetches the catalog on a worker thread and, back on the UI thread,
 * stores it in courses and calls showCourses. showCourses filters that list by the search text,
 * rebuilds the cards and then the featured card; tapping either opens SecurePlayerActivity with a
 * course id and a video id.
 */
package dz.levelup.secureplayer

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread

class CatalogActivity : AppCompatActivity() {
    private lateinit var store: SecureStore
    /**
     * The last catalog loaded. It is replaced only after a successful load, on the UI thread, so
     * the search can redraw from it without a new request.
     */
    private var courses: List<SecureVideoApi.CatalogCourse> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // As on the sign-in screen, FLAG_SECURE comes before the first frame.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        store = SecureStore(this)
        // Returning before setContentView leaves no layout. backToSignIn has already called
        // finish, so onResume sees isFinishing and never looks up the catalog views.
        if (store.accessToken == null) return backToSignIn()
        setContentView(R.layout.activity_catalog)
        intent.getStringExtra("fullName")?.let { findViewById<TextView>(R.id.welcome).text = "Bonjour $it" }
        findViewById<View>(R.id.retryButton).setOnClickListener { loadCatalog() }
        findViewById<EditText>(R.id.catalogSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit redraws from the loaded courses; no request is made while typing.
            override fun afterTextChanged(value: Editable?) = showCourses()
        })
        // Runs once per creation, whereas the catalog reloads on every resume.
        thread {
            val api = SecureVideoApi(applicationContext)
            val upcoming = api.upcoming()
            val latest = api.latestAndroidVersion()
            // Both results are shown in one UI post, so the upcoming section and the update banner
            // change together.
            runOnUiThread {
                showUpcoming(upcoming)
                showUpdate(latest)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Loaded on start and again on return from a lesson, so completion shows.
        if (!isFinishing) loadCatalog()
    }

    private fun loadCatalog() {
        // The token is read again on each load, since a 401 on an earlier load may have cleared
        // it.
        val token = store.accessToken ?: return backToSignIn()
        val loading = findViewById<ProgressBar>(R.id.catalogLoading)
        val status = findViewById<TextView>(R.id.catalogStatus)
        val retry = findViewById<View>(R.id.retryButton)
        // The spinner shows and any earlier error and retry button hide, so a retry starts with
        // only the spinner visible.
        loading.visibility = View.VISIBLE
        status.visibility = View.GONE
        retry.visibility = View.GONE
        thread {
            try {
                val result = SecureVideoApi(applicationContext).catalog(token)
                runOnUiThread {
                    loading.visibility = View.GONE
                    // A failure never reaches this line, so the previously loaded cards stay on
                    // screen under the error.
                    courses = result
                    showCourses()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    // An expired or revoked token ends the session and goes back to sign-in.
                    if (error is SecureVideoApi.ApiError && error.code == 401) {
                        store.clearSession()
                        backToSignIn()
                        return@runOnUiThread
                    }
                    // A SecurityException shows its own message to the user; every other failure
                    // gets the generic connection message.
                    status.text = if (error is SecurityException) {
                        error.message
                    } else {
                        "Impossible de charger vos formations. Vérifiez votre connexion internet, puis réessayez."
                    }
                    status.visibility = View.VISIBLE
                    retry.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun backToSignIn() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    /**
     * The search matches the course title, its category or any lesson title.
     */
    private fun showCourses() {
        // Trimmed, so a query of only spaces counts as empty and every course is shown.
        val query = findViewById<EditText>(R.id.catalogSearch).text.toString().trim()
        val shown = courses.filter { course ->
            query.isEmpty() ||
                course.title.contains(query, ignoreCase = true) ||
                course.category?.contains(query, ignoreCase = true) == true ||
                course.videos.any { it.title.contains(query, ignoreCase = true) }
        }
        val container = findViewById<ViewGroup>(R.id.courseCardsContainer)
        container.removeAllViews()
        shown.forEach { container.addView(courseCard(it, container)) }
        // catalogEmpty follows the whole list and catalogNoResults follows the filtered one, so
        // the two never show together. With two courses and a query that matches neither,
        // catalogEmpty is gone and catalogNoResults is visible.
        findViewById<View>(R.id.catalogEmpty).visibility = if (courses.isEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.catalogNoResults).visibility =
            if (courses.isNotEmpty() && shown.isEmpty()) View.VISIBLE else View.GONE
        // The featured card is rebuilt on every redraw and always uses the whole list, not the
        // search result.
        showFeatured()
    }

    private fun courseCard(course: SecureVideoApi.CatalogCourse, parent: ViewGroup): View {
        val card = layoutInflater.inflate(R.layout.item_course_card, parent, false)
        card.findViewById<TextView>(R.id.courseTitle).text = course.title
        card.findViewById<TextView>(R.id.courseCategory).apply {
            text = course.category
            visibility = if (course.category == null) View.GONE else View.VISIBLE
        }
        val total = course.videos.size
        card.findViewById<TextView>(R.id.courseProgress).text = "${course.completedCount} / $total leçons terminées"
        ClinicalMotion.progress(
            card.findViewById(R.id.courseProgressBar),
            if (total == 0) 0 else course.completedCount * 100 / total,
        )
        // The last watched lesson, else the first not done, else the first.
        val lesson = course.videos.firstOrNull { it.id == course.lastWatchedVideoId }
            ?: course.videos.firstOrNull { !it.completed }
            ?: course.videos.firstOrNull()
        // The lesson is chosen when the card is built. It is null only for a course with no
        // videos, and then no video id is sent.
        card.setOnClickListener {
            ClinicalMotion.feedback(it)
            openLesson(course.id, lesson?.id)
        }
        return card
    }

    /**
     * The featured card continues the most recently watched lesson of all courses.
     */
    private fun showFeatured() {
        val card = findViewById<View>(R.id.featuredCard)
        // Only courses with a last watched lesson compete. lastWatchedAt values are compared as
        // strings, and a missing one counts as empty, so it loses to any value that is present.
        val course = courses.filter { it.lastWatchedVideoId != null }.maxByOrNull { it.lastWatchedAt.orEmpty() }
        // When the recorded lesson is no longer among the course's videos, the card hides as if
        // nothing had been watched.
        val lesson = course?.videos?.firstOrNull { it.id == course.lastWatchedVideoId }
        if (course == null || lesson == null) {
            card.visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.featuredTitle).text = lesson.title
        findViewById<TextView>(R.id.featuredSubtitle).text =
            "${course.title} · leçon ${course.videos.indexOf(lesson) + 1} sur ${course.videos.size}"
        card.setOnClickListener {
            ClinicalMotion.feedback(it)
            openLesson(course.id, lesson.id)
        }
        card.visibility = View.VISIBLE
    }

    private fun openLesson(courseId: String, videoId: String?) {
        startActivity(
            Intent(this, SecurePlayerActivity::class.java)
                .putExtra(SecurePlayerActivity.EXTRA_COURSE_ID, courseId)
                .putExtra(SecurePlayerActivity.EXTRA_VIDEO_ID, videoId)
        )
    }

    private fun showUpcoming(sessions: List<SecureVideoApi.UpcomingCourse>) {
        // The section hides when there are no sessions, but the count and the list below are still
        // rebuilt.
        findViewById<View>(R.id.upcomingSection).visibility = if (sessions.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.upcomingCount).text =
            if (sessions.size == 1) "1 session à venir" else "${sessions.size} sessions à venir"
        val container = findViewById<ViewGroup>(R.id.upcomingContainer)
        container.removeAllViews()
        val month = DateTimeFormatter.ofPattern("MMM", Locale.FRENCH)
        for (session in sessions) {
            val item = layoutInflater.inflate(R.layout.item_upcoming_course, container, false)
            // startDate is ISO 8601; only its date part is shown.
            val date = runCatching { LocalDate.parse(session.startDate.orEmpty().take(10)) }.getOrNull()
            // A missing or unreadable date shows a dash for the day and leaves the month blank.
            item.findViewById<TextView>(R.id.upcomingDay).text = date?.dayOfMonth?.toString() ?: "—"
            item.findViewById<TextView>(R.id.upcomingMonth).text = date?.format(month)?.uppercase(Locale.FRENCH).orEmpty()
            item.findViewById<TextView>(R.id.upcomingTitle).text = session.title
            // Missing names are dropped. With neither name the result is blank and no avec part is
            // added; a missing city is dropped too, so the separator appears only between two
            // parts that are present.
            val trainer = listOfNotNull(session.trainerFirstName, session.trainerLastName).joinToString(" ")
            item.findViewById<TextView>(R.id.upcomingMeta).text = listOfNotNull(
                session.city,
                trainer.ifBlank { null }?.let { "avec $it" },
            ).joinToString(" · ")
            container.addView(item)
        }
    }

    private fun showUpdate(latest: String?) {
        val banner = findViewById<TextView>(R.id.updateBanner)
        // Hidden when no latest version came back or when it is not newer than the installed
        // versionName.
        if (latest == null || !isNewer(latest, Config.versionName(this))) {
            banner.visibility = View.GONE
            return
        }
        banner.text = "Nouvelle version $latest disponible : mettez l’application à jour."
        banner.visibility = View.VISIBLE
    }

    /**
     * Compares dotted version numbers part by part; a missing or unreadable part counts as 0.
     */
    private fun isNewer(latest: String, current: String): Boolean {
        // Parts are compared as numbers, not text. For 1.10.0 against 1.4 the lists are [1, 10, 0]
        // and [1, 4], and at index 1, 10 > 4 makes it newer.
        val a = latest.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (index in 0 until maxOf(a.size, b.size)) {
            // The shorter version is padded with zeros, so 1.4 and 1.4.0 compare equal and neither
            // is newer.
            val x = a.getOrElse(index) { 0 }
            val y = b.getOrElse(index) { 0 }
            // The first part that differs decides; later parts are not looked at.
            if (x != y) return x > y
        }
        return false
    }
}
