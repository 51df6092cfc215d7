/*
 * Exercises the study panel of SecurePlayerActivity: notes loaded and saved against a revision,
 * drafts kept on the device, conflicting saves, saving before moving to another lesson, and
 * summaries that are requested and then polled. Each test signs in, opens a lesson, waits until
 * sessionId is set, then switches tab and waits for that panel's controls to become enabled. The
 * server is new for each test, so note revisions start at 0 and no summary exists yet.
 */
package dz.levelup.secureplayer

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StudyPanelTest : StandInTest() {
    private fun openLesson(videoId: String): SecurePlayerActivity {
        val player = openPlayer(videoId).get()
        // Waits until the playback start reply has set sessionId before any tab is used.
        until { player.sessionId != null }
        return player
    }

    /** Asks for the summary of a lesson from its summary tab. */
    private fun requestSummary(videoId: String): Pair<SecurePlayerActivity, TextView> {
        val player = openLesson(videoId)
        player.findViewById<View>(R.id.studySummary).performClick()
        val generate = player.findViewById<TextView>(R.id.generateSummary)
        until { generate.isEnabled }
        generate.performClick()
        return player to generate
    }

    /** Opens the notes tab of a lesson and waits for the notes to load. */
    private fun notes(videoId: String = "vid-101"): Pair<SecurePlayerActivity, EditText> {
        val player = openLesson(videoId)
        player.findViewById<View>(R.id.studyNotes).performClick()
        val editor = player.findViewById<EditText>(R.id.noteEditor)
        // The editor stays disabled until the note has loaded.
        until { editor.isEnabled }
        return player to editor
    }

    @Test
    fun notesLoadAndSaveAgainstTheirRevision() {
        val token = signIn()
        val (player, editor) = notes()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.notesPanel).visibility)
        editor.setText("Régler le gain d’abord.")
        assertEquals("Modifications non enregistrées.", player.text(R.id.noteStatus))
        player.findViewById<View>(R.id.saveNote).performClick()
        until { player.text(R.id.noteStatus) == "Notes enregistrées." }
        // Reads the note back with a separate API call; saving a note that was never saved moves
        // its revision from 0 to 1.
        val saved = SecureVideoApi(app).lessonNote(token, "vid-101")
        assertEquals("Régler le gain d’abord.", saved.getString("text"))
        assertEquals(1, saved.getInt("revision"))
    }

    @Test
    fun anUnsavedDraftComesBackWhenTheNotesLoadAgain() {
        signIn()
        // The first player is left without saving, so the second opening of the same lesson must
        // restore the draft kept on the device.
        notes().second.setText("Brouillon sur l’appareil")
        val (player, editor) = notes()
        assertEquals("Brouillon sur l’appareil", editor.text.toString())
        assertEquals("Brouillon récupéré. Enregistrez pour synchroniser.", player.text(R.id.noteStatus))
    }

    @Test
    fun aStaleRevisionKeepsTheDraftWithTheServerMessage() {
        val token = signIn()
        val (player, editor) = notes()
        // Another device saves first, which moves the server's revision to 1 while this editor
        // still holds 0, so its save gets a 409.
        SecureVideoApi(app).saveLessonNote(token, "vid-101", "Depuis la tablette", 0)
        editor.setText("Depuis ce téléphone")
        player.findViewById<View>(R.id.saveNote).performClick()
        // The save button enabled again means the refused reply has been handled.
        until { player.findViewById<View>(R.id.saveNote).isEnabled }
        assertEquals(
            "Brouillon conservé. Vos notes ont changé sur un autre appareil. Rechargez-les avant d’enregistrer. (409)",
            player.text(R.id.noteStatus),
        )
        assertEquals("Depuis ce téléphone", editor.text.toString())
    }

    @Test
    fun aReloadTappedDuringASaveLeavesTheNotesEditable() {
        signIn()
        val (player, editor) = notes()
        editor.setText("Première version")
        // Holding the stand-in's lock keeps the save in flight while the reload is confirmed.
        synchronized(server) {
            // The server routes every request inside synchronized on itself, so this save's
            // request blocks until the block ends, while the reload dialog is confirmed on the
            // main thread.
            player.findViewById<View>(R.id.saveNote).performClick()
            player.findViewById<View>(R.id.reloadNote).performClick()
            // Confirms the reload dialog if one is shown; the safe calls let this line do nothing
            // when there is no dialog.
            ShadowAlertDialog.getLatestAlertDialog()?.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Once the lock is released both replies arrive, and the editor must end up editable with
        // save enabled.
        until { player.text(R.id.noteStatus) == "Notes enregistrées." }
        editor.setText("Deuxième version")
        assertEquals("Modifications non enregistrées.", player.text(R.id.noteStatus))
        assertTrue(player.findViewById<View>(R.id.saveNote).isEnabled)
    }

    @Test
    fun unsavedNotesAreSavedBeforeTheNextLesson() {
        val token = signIn()
        val (player, editor) = notes()
        editor.setText("À revoir avant la leçon suivante")
        // Moving to the next lesson with unsaved text must save it first; the change of title
        // marks the switch.
        player.findViewById<View>(R.id.nextButton).performClick()
        until { player.text(R.id.playerVideoTitle) == "Protocole FAST" }
        assertEquals("À revoir avant la leçon suivante", SecureVideoApi(app).lessonNote(token, "vid-101").getString("text"))
        player.findViewById<View>(R.id.studyNotes).performClick()
        // The next lesson has no saved note, so its editor must load empty rather than keep the
        // previous text.
        until { editor.isEnabled && editor.text.isEmpty() }
        // Back on the first lesson, its saved notes show, not a draft of the next lesson's text.
        player.findViewById<View>(R.id.previousButton).performClick()
        player.findViewById<View>(R.id.studyNotes).performClick()
        until { editor.isEnabled }
        assertEquals("À revoir avant la leçon suivante", editor.text.toString())
    }

    @Test
    fun theSummaryIsRequestedAndPolledUntilReady() {
        signIn()
        val (player, generate) = requestSummary("vid-101")
        until { player.text(R.id.summaryStatus).startsWith("Transcription") }
        val looper = shadowOf(Looper.getMainLooper())
        until {
            // idleFor moves Robolectric's clock forward 8 s, so delayed polls posted to the main
            // looper run. Each server check moves the summary one step, from TRANSCRIBING to
            // SUMMARIZING to READY.
            looper.idleFor(Duration.ofSeconds(8))
            player.text(R.id.summaryText).isNotEmpty()
        }
        // The expected text is the lesson title followed by one bullet per sentence of its
        // description, as the server builds it.
        assertEquals(
            "« Principes et réglages » en bref :\n• La sonde convertit les ultrasons en image.\n" +
                "• Le gain et la profondeur se règlent avant chaque examen.",
            player.text(R.id.summaryText),
        )
        assertEquals("Résumé disponible", generate.text.toString())
    }

    @Test
    fun anUnavailableSummaryDisablesTheButton() {
        signIn()
        val (player, generate) = requestSummary("vid-103")
        // The server answers UNAVAILABLE with this text when a lesson's description is blank.
        until { player.text(R.id.summaryStatus) == "Cette leçon n’a pas de texte à résumer." }
        // Once a lesson is known to be unavailable, the button stays disabled, so there is no
        // repeat request.
        assertFalse(generate.isEnabled)
        assertTrue(player.findViewById<View>(R.id.summaryPanel).visibility == View.VISIBLE)
    }
}
