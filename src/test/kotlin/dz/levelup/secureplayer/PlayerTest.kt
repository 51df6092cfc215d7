/*
 * Drives SecurePlayerActivity through its ActivityController against server. playing signs in,
 * opens vid-101 and waits for sessionId, which only a start reply sets. advance moves the main
 * looper's clock so the 45-second heartbeat posts run, and until waits for replies from worker
 * threads. The tests cover the watermark and resume position, the security refusal, heartbeat
 * success and failure, the generation guard, leaving, completing and switching lessons, and
 * opening a document.
 */
package dz.levelup.secureplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import dz.levelup.secureplayer.stubs.StandInServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

class PlayerTest : StandInTest() {
    /** Signed in, opens the player and waits for its playback session. */
    private fun playing(): ActivityController<SecurePlayerActivity> {
        signIn()
        return openPlayer("vid-101").also { controller -> until { controller.get().sessionId != null } }
    }

    /**
     * Looks up the server's record for the current session; sessionId must already be set.
     */
    private fun SecurePlayerActivity.session() = server.sessions.getValue(sessionId!!)
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aLessonStartsASessionUnderTheWatermark() {
        // 120 saved seconds must become a seek to 120000 ms.
        server.progress["acc-1001:vid-101"] = StandInServer.Progress(seconds = 120)
        val player = playing().get()
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals("vid-101", player.session().videoId)
        val watermark = player.text(R.id.watermark)
        assertTrue(watermark, watermark.contains("Amina Belkacem") && watermark.contains("+213•••••••56") && watermark.contains("acc-1001"))
        val video = player.findViewById<FrameLayout>(R.id.videoFrame).getChildAt(0) as VideoView
        assertTrue(shadowOf(video).videoURIString.contains("vid-101"))
        assertEquals(120_000, video.currentPosition)
        assertEquals("Leçon 1 sur 3", player.text(R.id.playerModule))
        assertFalse(player.findViewById<View>(R.id.previousButton).isEnabled)
    }

    @Test
    fun aSecurityRefusalStartsNothing() {
        // This fingerprint makes SecurityChecks refuse, so no session reaches the server.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14")
        signIn()
        val player = openPlayer("vid-101").get()
        until { player.findViewById<View>(R.id.playerStatus).visibility == View.VISIBLE }
        assertEquals("Les émulateurs ne peuvent pas lire les vidéos protégées.", player.text(R.id.playerStatus))
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun eachHeartbeatSucceedsAndSchedulesTheNext() {
        val session = playing().get().session()
        // Only a success reschedules, so a second heartbeat follows the first.
        until {
            // Each pass moves the clock forward by one heartbeat delay.
            advance(45)
            session.heartbeats >= 2
        }
    }

    @Test
    fun threeTransientFailuresAreRetriedAndTheFourthEndsTheSession() {
        val player = playing().get()
        // From here every heartbeat request fails. Each advance fires one heartbeat, and the
        // failure count must reach its expected value before the next step.
        System.setProperty("levelup.apiBaseUrl", deadBaseUrl())
        for (failures in 1..3) {
            advance(45)
            until { player.heartbeatFailures == failures }
        }
        assertEquals("Connexion instable… la lecture continue.", ShadowToast.getTextOfLatestToast())
        // The three failures are expected to show a single toast between them.
        assertEquals(1, ShadowToast.shownToastCount())
        // The fourth failure is expected to end the session, clear sessionId and playbackActive,
        // and show the lost-connection error.
        advance(45)
        until { player.findViewById<View>(R.id.playerStatus).visibility == View.VISIBLE }
        assertTrue(player.text(R.id.playerStatus).startsWith("Connexion au serveur perdue."))
        assertNull(player.sessionId)
        assertFalse(player.playbackActive)
    }

    @Test
    fun anyOtherHeartbeatErrorEndsAtOnceWithTheServerMessage() {
        val player = playing().get()
        // An ended session makes the next heartbeat fail with a server error, which is expected to
        // stop playback at once with the server's message and code.
        player.session().ended = true
        advance(45)
        until { player.findViewById<View>(R.id.playerErrorAction).visibility == View.VISIBLE }
        assertEquals("Cette session de lecture est terminée. Rouvrez la leçon. (410)", player.text(R.id.playerStatus))
        assertNull(player.sessionId)
    }

    @Test
    fun aLateHeartbeatReplyAfterANewSessionIsDropped() {
        val controller = playing()
        val player = controller.get()
        val first = player.sessionId!!
        player.session().ended = true
        // Run directly, so its request is still in flight while the activity restarts below.
        HeartbeatRunnable(player).run()
        // Background and back: the first session ends and a new one starts before the reply.
        controller.pause().stop().start().resume()
        until { player.sessionId != null && server.sessions.size == 2 }
        // Gives the old heartbeat's worker time to finish; idle then runs its queued reply, which
        // the new generation must drop.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(first, player.sessionId)
        assertEquals(View.GONE, player.findViewById<View>(R.id.playerStatus).visibility)
        assertTrue(player.playbackActive)
    }

    @Test
    fun leavingEndsTheSession() {
        val player = playing().get()
        val session = player.session()
        player.findViewById<View>(R.id.playerBack).performClick()
        // Back must end the server session and finish the activity.
        until { session.ended }
        assertTrue(player.isFinishing)
    }

    @Test
    fun finishMarksTheLessonDoneAndNextSwitchesLessons() {
        val player = playing().get()
        val first = player.session()
        // Finishing marks vid-101 done on the server and relabels its row as done and current.
        player.findViewById<View>(R.id.finishButton).performClick()
        val rows = player.findViewById<ViewGroup>(R.id.curriculumContainer)
        until { rows.getChildAt(0).findViewById<TextView>(R.id.curriculumState).text == "Terminée · en cours" }
        assertTrue(server.progress.getValue("acc-1001:vid-101").completed)
        assertFalse(player.findViewById<View>(R.id.finishButton).isEnabled)

        // Next ends the first session and starts one for vid-102.
        player.findViewById<View>(R.id.nextButton).performClick()
        until { player.sessionId != null && player.session().videoId == "vid-102" }
        assertTrue(first.ended)
        assertEquals("Protocole FAST", player.text(R.id.playerVideoTitle))
        assertEquals("En cours", rows.getChildAt(1).findViewById<TextView>(R.id.curriculumState).text.toString())
        assertTrue(player.findViewById<View>(R.id.previousButton).isEnabled)
    }

    @Test
    fun aDocumentIsDownloadedAndOpened() {
        val player = playing().get()
        assertEquals("Documents de la leçon (1)", player.text(R.id.attachmentsLabel))
        player.findViewById<ViewGroup>(R.id.attachmentsContainer).getChildAt(0).performClick()
        var opened: Intent? = null
        until { shadowOf(player).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("text/plain", opened!!.type)
        // The URI uses the package name plus .files and the renamed file under attachments.
        assertEquals("content://dz.levelup.secureplayer.files/attachments/Fiche_r_glages.txt", opened!!.data.toString())
        val file = File(player.cacheDir, "attachments/Fiche_r_glages.txt")
        assertEquals("Gain, profondeur, focale : à vérifier avant chaque examen.", file.readText())
        // The download must leave no .part file next to the finished one.
        assertFalse(File(file.path + ".part").exists())
    }
}
