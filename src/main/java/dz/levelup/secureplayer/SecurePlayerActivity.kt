/*
 * Plays one lesson of a course as a server-side playback session and ends that session whenever
 * playback stops. loadCourse finds the course in the catalog and showLesson fills the lesson
 * screen. startPlayback runs SecurityChecks and asks SecureVideoApi.start for a session; it then
 * shows a watermark with the account details, plays the returned URL in a new VideoView and
 * schedules HeartbeatRunnable 45 seconds later. stopPlayback pauses, ends the session and releases
 * the player; it runs on a lesson switch, on leaving and when the screen goes to the background,
 * and afterwards onStart starts a new session at the saved position. Every start or end bumps
 * playbackGeneration, and worker replies that carry an older value are ignored.
 */
package dz.levelup.secureplayer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

class SecurePlayerActivity : AppCompatActivity() {
    internal lateinit var store: SecureStore
    /**
     * Runs on the main looper, so heartbeat posts run on the UI thread; onDestroy removes whatever
     * is still queued.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Set only from a start reply and cleared by finishAndEndSession; null means there is no
     * session to end.
     */
    internal var sessionId: String? = null
    // Changes whenever a session starts or ends, so a late reply for an older one is dropped.
    internal var playbackGeneration = 0
    /**
     * Reset to 0 by every startPlayback.
     */
    internal var heartbeatFailures = 0
    /**
     * True from startPlayback until stopPlayback or a failed start; onStop ends a session only
     * while it is true.
     */
    internal var playbackActive = false
    /**
     * Set by onStop when the activity is not finishing, and consumed by the next onStart.
     */
    internal var needsPlaybackRestart = false

    private val heartbeat = HeartbeatRunnable(this)
    private var course: SecureVideoApi.CatalogCourse? = null
    private var lessonIndex = 0
    private var studyPanel: LessonStudyPanel? = null
    private var videoView: VideoView? = null
    private var playerPrepared = false
    /**
     * The position to seek to on the next play. showLesson takes it from the lesson's saved
     * seconds, and releasePlayer takes it from the player.
     */
    private var resumeSeconds = 0.0

    // Last known position: read from the player once it is prepared, kept after pause or release.
    internal val latestPlaybackSeconds: Double
        get() = videoView?.takeIf { playerPrepared }?.let { it.currentPosition / 1000.0 } ?: resumeSeconds

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secure_player)
        store = SecureStore(this)
        findViewById<View>(R.id.playerBack).setOnClickListener { leave() }
        findViewById<View>(R.id.playerErrorAction).setOnClickListener { leave() }
        findViewById<View>(R.id.previousButton).setOnClickListener { switchTo(lessonIndex - 1) }
        findViewById<View>(R.id.nextButton).setOnClickListener { switchTo(lessonIndex + 1) }
        findViewById<View>(R.id.finishButton).setOnClickListener { completeLesson() }
        loadCourse()
    }

    private fun loadCourse() {
        // Without a token the player closes with no message.
        val token = store.accessToken ?: return finish()
        val courseId = intent.getStringExtra(EXTRA_COURSE_ID)
        findViewById<View>(R.id.playerLoading).visibility = View.VISIBLE
        thread {
            try {
                // The whole catalog is fetched and the course is picked by the id from the intent.
                val found = SecureVideoApi(applicationContext).catalog(token).firstOrNull { it.id == courseId }
                runOnUiThread {
                    // course stays null here, so the lesson buttons and Terminer do nothing while
                    // the error shows.
                    if (found == null || found.videos.isEmpty()) {
                        showPlayerError("Cette formation n’est plus disponible.")
                        return@runOnUiThread
                    }
                    course = found
                    // A missing or unknown video id gives -1, which is raised to 0, so playback
                    // opens on the first lesson.
                    showLesson(found.videos.indexOfFirst { it.id == intent.getStringExtra(EXTRA_VIDEO_ID) }.coerceAtLeast(0))
                }
            } catch (error: Exception) {
                runOnUiThread { showPlayerError(MainActivity.humanError(error)) }
            }
        }
    }

    private fun showLesson(index: Int) {
        val course = course ?: return
        // index must be valid: switchTo checks the range, and loadCourse passes only 0 or a found
        // index within a non-empty list.
        val video = course.videos[index]
        lessonIndex = index
        findViewById<TextView>(R.id.playerCourseTitle).text = course.title
        findViewById<TextView>(R.id.playerVideoTitle).text = video.title
        findViewById<TextView>(R.id.playerVideoDescription).text = video.description.orEmpty()
        findViewById<TextView>(R.id.playerModule).text = "Leçon ${index + 1} sur ${course.videos.size}"
        findViewById<View>(R.id.previousButton).isEnabled = index > 0
        findViewById<View>(R.id.nextButton).isEnabled = index < course.videos.size - 1
        showCurriculum()
        showAttachments(video)
        // The old panel is disposed before the new one is made, so only the current video has a
        // panel.
        studyPanel?.dispose()
        studyPanel = LessonStudyPanel(this, store, video.id)
        // Playback starts from the seconds recorded for this video in the loaded course data.
        resumeSeconds = video.seconds.toDouble()
        startPlayback()
    }

    private fun showCurriculum() {
        val course = course ?: return
        val finish = findViewById<Button>(R.id.finishButton)
        // Finish is enabled only for a lesson that is not yet completed, and its label follows
        // that state.
        finish.isEnabled = !course.videos[lessonIndex].completed
        finish.text = if (finish.isEnabled) "Terminer" else "Terminée ✓"
        val container = findViewById<ViewGroup>(R.id.curriculumContainer)
        container.removeAllViews()
        course.videos.forEachIndexed { index, video ->
            val row = layoutInflater.inflate(R.layout.item_curriculum_video, container, false)
            row.findViewById<TextView>(R.id.curriculumTitle).text = "${index + 1}. ${video.title}"
            row.findViewById<TextView>(R.id.curriculumMeta).text =
                video.durationSec?.let { "%d min %02d s".format(it / 60, it % 60) } ?: "Durée inconnue"
            row.findViewById<TextView>(R.id.curriculumState).text = when {
                video.completed && index == lessonIndex -> "Terminée · en cours"
                video.completed -> "Terminée"
                index == lessonIndex -> "En cours"
                else -> "À voir"
            }
            // The integer percent of the duration watched: 30 of 120 seconds gives 25. coerceIn
            // holds a value past the duration at 100, and a completed lesson always shows 100.
            val watched = video.durationSec?.let { video.seconds * 100 / it } ?: 0
            ClinicalMotion.progress(row.findViewById<ProgressBar>(R.id.curriculumProgressBar), if (video.completed) 100 else watched.coerceIn(0, 100))
            // Tapping the current lesson's row does nothing, since switchTo ignores its own index.
            row.setOnClickListener { switchTo(index) }
            container.addView(row)
        }
    }

    private fun showAttachments(video: SecureVideoApi.CatalogVideo) {
        val label = findViewById<TextView>(R.id.attachmentsLabel)
        label.text = "Documents de la leçon (${video.attachments.size})"
        label.visibility = if (video.attachments.isEmpty()) View.GONE else View.VISIBLE
        val container = findViewById<ViewGroup>(R.id.attachmentsContainer)
        container.removeAllViews()
        for (attachment in video.attachments) {
            container.addView(TextView(this).apply {
                // Whole kilobytes plus one: 500 bytes shows 1 Ko and 2048 bytes shows 3 Ko.
                text = "${attachment.name} · ${attachment.fileSize / 1024 + 1} Ko"
                setTextColor(getColor(R.color.text_primary))
                // Padding is in pixels.
                setPadding(0, 16, 0, 16)
                setOnClickListener { openAttachment(attachment) }
            })
        }
    }

    /**
     * Downloads the document into the cache, then hands it to a viewer through the FileProvider.
     */
    private fun openAttachment(attachment: SecureVideoApi.Attachment) {
        val token = store.accessToken ?: return finish()
        Toast.makeText(this, "Téléchargement de ${attachment.name}…", Toast.LENGTH_SHORT).show()
        thread {
            try {
                val folder = File(cacheDir, "attachments").apply { mkdirs() }
                // Every character other than a letter, digit, underscore, dot or hyphen becomes an
                // underscore, slashes included, so the file lands directly in attachments.
                val target = File(folder, attachment.name.replace(Regex("[^\\w.-]"), "_"))
                // Runs on the worker thread, and the type it returns may be null.
                val mimeType = SecureVideoApi(applicationContext).downloadAttachment(token, attachment.id, target)
                runOnUiThread {
                    val uri = FileProvider.getUriForFile(this, "$packageName.files", target)
                    // The type falls back from the download's own type to the attachment's type,
                    // then to application/octet-stream; the read grant lets the viewer open the
                    // content URI.
                    val view = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, mimeType ?: attachment.mimeType ?: "application/octet-stream")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        startActivity(view)
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(this, "Aucune application ne peut ouvrir ce document.", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Téléchargement impossible. ${MainActivity.humanError(error)}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * SecurityChecks come first: a refusal is shown and no session is started.
     */
    private fun startPlayback() {
        val video = course?.videos?.getOrNull(lessonIndex) ?: return
        // The checks run on every start, including the restart from onStart.
        val check = SecurityChecks.evaluate(this)
        // A refusal leaves playbackActive false and starts no thread.
        if (!check.allowed) return showPlayerError(check.reason ?: "Lecture refusée sur cet appareil.")
        val token = store.accessToken ?: return finish()
        // Set before the request, so a stop during the wait still ends the session and marks a
        // restart.
        playbackActive = true
        heartbeatFailures = 0
        // This start's generation; both replies below compare it with the current one.
        val generation = ++playbackGeneration
        findViewById<View>(R.id.playerLoading).visibility = View.VISIBLE
        findViewById<View>(R.id.playerStatus).visibility = View.GONE
        findViewById<View>(R.id.playerErrorAction).visibility = View.GONE
        thread {
            try {
                val playback = SecureVideoApi(applicationContext).start(token, video.id)
                runOnUiThread {
                    // A stop or a newer start since the request has bumped the generation, so this
                    // reply is dropped and no video is played.
                    if (generation != playbackGeneration) return@runOnUiThread
                    sessionId = playback.sessionId
                    findViewById<View>(R.id.playerLoading).visibility = View.GONE
                    findViewById<TextView>(R.id.watermark).apply {
                        text = "${playback.fullName}\n${playback.maskedPhone} · ${playback.accountId}"
                        visibility = View.VISIBLE
                    }
                    play(playback.playbackUrl)
                    // The first heartbeat comes 45 seconds after play starts.
                    handler.postDelayed(heartbeat, 45000)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (generation != playbackGeneration) return@runOnUiThread
                    // Cleared so that onStop does not try to end or restart a session that never
                    // began.
                    playbackActive = false
                    showPlayerError(MainActivity.humanError(error))
                }
            }
        }
    }

    private fun play(url: String) {
        val view = VideoView(this)
        // Index 0 puts the video behind the frame's other children, with the same full-size layout
        // each time.
        findViewById<FrameLayout>(R.id.videoFrame).addView(
            view,
            0,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        // Until this fires, latestPlaybackSeconds falls back to resumeSeconds instead of reading
        // the player.
        view.setOnPreparedListener { playerPrepared = true }
        view.setOnErrorListener { _, _, _ ->
            showPlayerError("La vidéo ne peut pas être lue pour le moment.")
            // Returning true marks the error as handled, so VideoView shows no dialog of its own;
            // the session itself is not ended here.
            true
        }
        view.setVideoURI(Uri.parse(url))
        // The seek is in milliseconds: 120 seconds becomes 120000.
        view.seekTo((resumeSeconds * 1000).toInt())
        view.start()
        videoView = view
    }

    internal fun pausePlayer() {
        videoView?.pause()
    }

    /**
     * Sends SecureVideoApi.end with the position off the main thread and forgets the session.
     */
    internal fun finishAndEndSession() {
        // Heartbeats stop before anything else, so none is sent for a session that is being ended.
        handler.removeCallbacks(heartbeat)
        // Bumped even when there is no session, so a start reply still in flight is dropped.
        playbackGeneration += 1
        val endedSession = sessionId ?: return
        // Cleared first, so a second call finds no session and sends nothing.
        sessionId = null
        val token = store.accessToken ?: return
        // Read on the UI thread before releasePlayer drops the player; stopPlayback relies on this
        // order.
        val seconds = latestPlaybackSeconds
        thread {
            try {
                SecureVideoApi(applicationContext).end(token, endedSession, seconds)
            } catch (_: Exception) {
                // The server closes sessions that stop sending heartbeats.
            }
        }
    }

    internal fun releasePlayer() {
        // Saved first, while the player may still report its position, for any restart onStart
        // makes.
        resumeSeconds = latestPlaybackSeconds
        videoView?.let {
            it.stopPlayback()
            (it.parent as? ViewGroup)?.removeView(it)
        }
        videoView = null
        // Reset along with the view, so the position getter stops reading a released player.
        playerPrepared = false
        findViewById<View>(R.id.watermark).visibility = View.GONE
    }

    /**
     * Leaves the player and the session as they are; the action button shown here calls leave.
     */
    internal fun showPlayerError(message: String) {
        findViewById<View>(R.id.playerLoading).visibility = View.GONE
        findViewById<TextView>(R.id.playerStatus).apply {
            text = message
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.playerErrorAction).visibility = View.VISIBLE
    }

    private fun stopPlayback() {
        // Order matters. The flag drops first so onStop skips its branch, the session ends while
        // the position is still readable, and then the player goes.
        playbackActive = false
        pausePlayer()
        finishAndEndSession()
        releasePlayer()
    }

    private fun switchTo(index: Int) {
        val videos = course?.videos ?: return
        // An out-of-range or current index is ignored, so the buttons for the first and last
        // lessons need no further checks.
        if (index == lessonIndex || index !in videos.indices) return
        beforeLeaving {
            stopPlayback()
            showLesson(index)
        }
    }

    private fun leave() {
        beforeLeaving {
            stopPlayback()
            finish()
        }
    }

    // Unsaved notes are saved before the lesson is left.
    private fun beforeLeaving(action: () -> Unit) = studyPanel?.beforeLeaving(action) ?: action()

    /**
     * Back goes through leave, so notes are saved and the session ends before the activity
     * finishes.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = leave()

    private fun completeLesson() {
        val video = course?.videos?.getOrNull(lessonIndex) ?: return
        val token = store.accessToken ?: return finish()
        val finish = findViewById<View>(R.id.finishButton)
        // Disabled while the request runs so a second tap does nothing; it is re-enabled only on
        // failure.
        finish.isEnabled = false
        thread {
            try {
                SecureVideoApi(applicationContext).complete(token, video.id)
                runOnUiThread {
                    val current = course ?: return@runOnUiThread
                    // The local course is updated instead of reloaded, and completedCount is
                    // recounted from the videos.
                    val videos = current.videos.map { if (it.id == video.id) it.copy(completed = true) else it }
                    course = current.copy(videos = videos, completedCount = videos.count { it.completed })
                    showCurriculum()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    finish.isEnabled = true
                    Toast.makeText(this, MainActivity.humanError(error), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        studyPanel?.resume()
    }

    override fun onPause() {
        studyPanel?.pause()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Back in the foreground: a new session starts where the last one stopped.
        if (needsPlaybackRestart) {
            needsPlaybackRestart = false
            startPlayback()
        }
    }

    override fun onStop() {
        // Going to the background ends the session.
        if (playbackActive) {
            // leave has already run stopPlayback, so a finishing activity usually skips this
            // branch; a finishing one that is still playing gets no restart.
            needsPlaybackRestart = !isFinishing
            stopPlayback()
        }
        super.onStop()
    }

    override fun onDestroy() {
        studyPanel?.dispose()
        // Clears any heartbeat still posted for this activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys that CatalogActivity and the tests use to pass the course and lesson
         * ids.
         */
        const val EXTRA_COURSE_ID = "courseId"
        const val EXTRA_VIDEO_ID = "videoId"
    }
}
