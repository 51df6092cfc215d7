/*
 * Drives a three-tab study area (programme, notes, summary) for one lesson, doing network calls on
 * background threads and applying results on the UI thread. Notes are fetched once, edited with a
 * local draft written on every change, and saved together with a revision number that the server
 * returns anew. The summary is read or requested on demand and re-checked every eight seconds
 * while the server reports work in progress. The busy and loaded flags gate loading, saving and
 * leaving against each other. The host is expected to call pause, resume, beforeLeaving and
 * dispose as the screen changes state.
 */
package dz.levelup.secureplayer

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

class LessonStudyPanel(
    private val activity: AppCompatActivity,
    private val store: SecureStore,
    private val videoId: String,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val api = SecureVideoApi(activity.applicationContext)
    /**
     * The token is read once at construction, so a token changed in the store later is not seen by
     * this panel.
     */
    private val token = store.accessToken.orEmpty()
    // "sub" claim of the access token payload, empty when it cannot be read.
    private val accountId = runCatching {
        val part = token.split(".").getOrNull(1).orEmpty()
        JSONObject(String(Base64.decode(part, Base64.URL_SAFE), Charsets.UTF_8)).getString("sub")
    }.getOrDefault("")
    // Local drafts are keyed per account and lesson.
    private val draftKey = MessageDigest.getInstance("SHA-256")
        .digest("$accountId:$videoId".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    private val editor: EditText = activity.findViewById(R.id.noteEditor)
    private val noteStatus: TextView = activity.findViewById(R.id.noteStatus)
    private val save: TextView = activity.findViewById(R.id.saveNote)
    private val summaryStatus: TextView = activity.findViewById(R.id.summaryStatus)
    private val summaryText: TextView = activity.findViewById(R.id.summaryText)
    private val generate: TextView = activity.findViewById(R.id.generateSummary)
    /**
     * Indexes 0, 1 and 2 follow the order of the tab and panel lists in selectTab: programme,
     * notes and summary.
     */
    private var activeTab = 0
    private var disposed = false
    private var loaded = false
    /**
     * One flag covers both loading and saving, so only one of them runs at a time, and it is
     * cleared only on the UI thread.
     */
    private var busy = false
    private var summaryBusy = false
    /**
     * Last text known to match the server, compared against the editor to detect unsaved changes.
     */
    private var savedText = ""
    /**
     * Revision sent with the next save, taken from the server or from a recovered draft.
     */
    private var revision = 0

    /**
     * Posted on the main handler, so the periodic summary check starts on the UI thread.
     */
    private val poll = Runnable { fetchSummary(false) }

    init {
        listOf(R.id.studyProgramme, R.id.studyNotes, R.id.studySummary).forEachIndexed { index, id ->
            activity.findViewById<View>(id).setOnClickListener { selectTab(index) }
        }
        // The editor and save button stay disabled until the first successful load fills the
        // editor.
        editor.isEnabled = false
        save.isEnabled = false
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // loadNotes sets loaded only after setText, so filling the editor never overwrites
                // or clears the stored draft. A disposed panel's watcher stays on the shared editor
                // and ignores the next lesson's text.
                if (!loaded || disposed) return
                val unsaved = value.toString() != savedText
                save.isEnabled = unsaved && !busy
                if (unsaved) {
                    noteStatus.text = "Modifications non enregistrées."
                    // The draft stores the revision the edit was based on, so a later load can
                    // restore that revision along with the text.
                    store.saveLessonDraft(draftKey, JSONObject()
                        .put("text", value.toString())
                        .put("revision", revision)
                        .toString())
                } else {
                    // Typing the text back to the saved version removes the draft.
                    store.saveLessonDraft(draftKey, null)
                }
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        save.setOnClickListener { saveNotes(afterSave = {}) }
        activity.findViewById<View>(R.id.reloadNote).setOnClickListener {
            // While a load or save runs, loadNotes would skip the reload, so loaded is left as is.
            if (busy) return@setOnClickListener
            // Confirmation is asked only when a reload would discard edits that differ from the
            // saved text.
            if (loaded && editor.text.toString() != savedText) {
                AlertDialog.Builder(activity).setTitle("Recharger mes notes ?")
                    .setMessage("Vos modifications non enregistrées seront remplacées.")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Recharger") { _, _ ->
                        store.saveLessonDraft(draftKey, null); loaded = false; loadNotes()
                    }.create().apply { window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE) }.show()
            } else { loaded = false; loadNotes() }
        }
        generate.setOnClickListener { fetchSummary(true) }
        // Only the programme tab shows at first, and notes are fetched lazily the first time their
        // tab opens.
        selectTab(0)
    }

    private fun selectTab(index: Int) {
        activeTab = index
        listOf(R.id.programmePanel, R.id.notesPanel, R.id.summaryPanel).forEachIndexed { panel, id ->
            activity.findViewById<View>(id).visibility = if (panel == index) View.VISIBLE else View.GONE
        }
        listOf(R.id.studyProgramme, R.id.studyNotes, R.id.studySummary).forEachIndexed { tab, id ->
            activity.findViewById<TextView>(id).apply {
                val selected = tab == index
                isSelected = selected
                setTextColor(ContextCompat.getColor(activity, if (selected) R.color.text_primary else R.color.text_secondary))
                setBackgroundResource(if (selected) R.drawable.bg_segment_selected else 0)
            }
        }
        // Notes load only once, but the summary is re-checked every time its tab is selected.
        if (index == 1 && !loaded) loadNotes()
        if (index == 2) fetchSummary(false)
    }

    private fun alive() = !disposed && !activity.isFinishing && !activity.isDestroyed

    private fun loadNotes() {
        if (busy) return
        busy = true; editor.isEnabled = false; save.isEnabled = false
        noteStatus.text = "Chargement de vos notes…"
        thread {
            try {
                val note = api.lessonNote(token, videoId)
                activity.runOnUiThread {
                    if (!alive()) return@runOnUiThread
                    savedText = note.optString("text")
                    revision = note.optInt("revision")
                    // A missing or unparseable draft gives null here.
                    val draft = runCatching { JSONObject(store.lessonDraft(draftKey).orEmpty()) }.getOrNull()
                    val draftText = draft?.optString("text")
                    // optString yields a non-null string once a draft parses, so a parsed draft
                    // always wins. For example, a draft holding revision 4 replaces a server
                    // revision of 5, so the save reports the revision the edit started from.
                    if (draft != null && draftText != null) revision = draft.optInt("revision")
                    editor.setText(draftText ?: savedText)
                    loaded = true; editor.isEnabled = true
                    save.isEnabled = editor.text.toString() != savedText
                    noteStatus.text = if (draftText != null) "Brouillon récupéré. Enregistrez pour synchroniser." else "Notes privées · synchronisées entre vos appareils."
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    if (alive()) noteStatus.text = "Notes indisponibles. ${error.message}"
                }
            } finally { activity.runOnUiThread { busy = false } }
        }
    }

    fun beforeLeaving(action: () -> Unit) {
        // Leaving proceeds at once if notes never loaded, a load or save is running, or nothing
        // changed. In the running case, any unsaved edit remains only in the local draft.
        if (!loaded || busy || editor.text.toString() == savedText) return action()
        // On a failed save the user is told the notes stay on the device, and leaving still goes
        // ahead.
        saveNotes(action) { Toast.makeText(activity, "Notes conservées sur cet appareil, synchronisation plus tard.", Toast.LENGTH_LONG).show(); action() }
    }

    private fun saveNotes(afterSave: () -> Unit, onFailure: (() -> Unit)? = null) {
        if (!loaded || busy) return
        val text = editor.text.toString()
        // With nothing to save, the callback runs immediately and no request is made.
        if (text == savedText) return afterSave()
        // Disabling the editor keeps the text from changing while it is being sent.
        busy = true; save.isEnabled = false; editor.isEnabled = false
        noteStatus.text = "Enregistrement…"
        thread {
            try {
                val saved = api.saveLessonNote(token, videoId, text, revision)
                activity.runOnUiThread {
                    // Saved text, revision and draft removal are applied even if the panel is no
                    // longer alive, so a completed save never leaves a stale draft behind.
                    savedText = text; revision = saved.optInt("revision"); store.saveLessonDraft(draftKey, null)
                    busy = false; if (!alive()) return@runOnUiThread
                    editor.isEnabled = true; save.isEnabled = false; noteStatus.text = "Notes enregistrées."
                    afterSave()
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    busy = false; if (!alive()) return@runOnUiThread
                    editor.isEnabled = true; save.isEnabled = true
                    // When the panel is no longer alive, neither afterSave nor onFailure runs.
                    noteStatus.text = "Brouillon conservé. ${error.message}"; onFailure?.invoke()
                }
            }
        }
    }

    private fun fetchSummary(request: Boolean) {
        // A poll that fires while a request is in flight is simply dropped.
        if (summaryBusy || !alive()) return
        summaryBusy = true; generate.isEnabled = false
        summaryStatus.text = if (request) "Demande du résumé…" else "Vérification du résumé…"
        thread {
            try {
                val status = api.lessonSummary(token, videoId, request)
                activity.runOnUiThread {
                    if (!alive()) return@runOnUiThread
                    // Removing any pending poll before a possible repost keeps at most one check
                    // scheduled.
                    handler.removeCallbacks(poll)
                    when (status.optString("status")) {
                        "READY" -> {
                            summaryText.text = status.optString("summary")
                            summaryStatus.text = "Résumé généré par IA · vérifiez les détails dans la leçon."
                            generate.text = "Résumé disponible"
                        }
                        "TRANSCRIBING", "SUMMARIZING" -> {
                            summaryStatus.text = if (status.optString("status") == "TRANSCRIBING") "Transcription automatique en cours. Vous pouvez continuer la leçon." else "Création du résumé en cours…"
                            generate.text = "En cours…"
                            // Rechecks in 8,000 ms, repeating until the status leaves these two
                            // states or pause or dispose removes the callback.
                            handler.postDelayed(poll, 8_000)
                        }
                        "UNAVAILABLE" -> { summaryStatus.text = status.optString("error"); generate.isEnabled = false; generate.text = "Réessayer" }
                        "ERROR" -> { summaryStatus.text = status.optString("error"); generate.isEnabled = true; generate.text = "Réessayer" }
                        else -> { summaryStatus.text = "Générez un résumé de cette vidéo quand vous en avez besoin."; generate.isEnabled = true; generate.text = "Générer le résumé IA" }
                    }
                }
            } catch (error: Exception) {
                // A failed request also stops polling and allows a new attempt.
                activity.runOnUiThread { if (alive()) { handler.removeCallbacks(poll); summaryStatus.text = "Résumé indisponible. ${error.message}"; generate.isEnabled = true; generate.text = "Réessayer" } }
            } finally { activity.runOnUiThread { summaryBusy = false } }
        }
    }

    fun pause() { handler.removeCallbacks(poll) }
    /**
     * Polling restarts on resume only when the summary tab is showing.
     */
    fun resume() { if (activeTab == 2) fetchSummary(false) }
    /**
     * Marking the panel disposed makes alive false, so later thread results and editor callbacks
     * stop touching the shared views.
     */
    fun dispose() { disposed = true; handler.removeCallbacksAndMessages(null) }
}
