/*
 * Reports the session's current playback position to the server on a background thread and, back
 * on the UI thread, decides whether to keep going. Each run snapshots the session id, token,
 * playback generation and position from the activity, then calls heartbeat. It re-posts itself on
 * the activity's handler after a success, or after each of up to three consecutive transient
 * failures. A reply for a session or generation that has since changed is dropped. Any other
 * failure pauses the player, ends the session and releases the player before an error is shown.
 */
package dz.levelup.secureplayer

import android.widget.Toast
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Envoie la position de lecture de la session au serveur, puis se replanifie.
 * Un échec transitoire du réseau ne coupe pas immédiatement la lecture.
 */
internal class HeartbeatRunnable(
    private val activity: SecurePlayerActivity,
) : Runnable {
    override fun run() {
        // With no session there is nothing to report and nothing is rescheduled, so the heartbeat
        // chain stops here.
        val sessionId = activity.sessionId ?: return
        // A missing token closes the activity instead of retrying.
        val accessToken = activity.store.accessToken ?: return activity.finish()
        // Captured on the UI thread so the callbacks can tell whether playback was restarted while
        // the request was in flight.
        val generation = activity.playbackGeneration
        val currentSeconds = activity.latestPlaybackSeconds
        thread {
            try {
                SecureVideoApi(activity.applicationContext).heartbeat(
                    accessToken,
                    sessionId,
                    currentSeconds,
                )
                activity.runOnUiThread {
                    // A stale reply returns without posting, so an old request can neither start a
                    // second loop nor tear down a newer session.
                    if (generation != activity.playbackGeneration || activity.sessionId != sessionId) return@runOnUiThread
                    // Resetting on success means only consecutive failures count toward the limit.
                    activity.heartbeatFailures = 0
                    // Here `this` is the HeartbeatRunnable itself, because neither lambda has a
                    // receiver; the same runnable runs again after 45 seconds.
                    activity.handler.postDelayed(this, 45000)
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    if (generation != activity.playbackGeneration || activity.sessionId != sessionId) return@runOnUiThread
                    // An IOException counts as transient, as does an ApiError with code 429 or any
                    // code from 500 up. An ApiError with code 403, for example, falls straight
                    // through to teardown.
                    val transientNetworkFailure =
                        error is IOException ||
                            (error is SecureVideoApi.ApiError &&
                                (error.code == 429 || error.code >= 500))
                    if (transientNetworkFailure) {
                        activity.heartbeatFailures += 1
                        // Failures 1 to 3 reschedule, and only the first shows the toast. A fourth
                        // failure pushes the counter to 4, skips this block and ends playback.
                        if (activity.heartbeatFailures < 4) {
                            if (activity.heartbeatFailures == 1) {
                                Toast.makeText(
                                    activity,
                                    "Connexion instable… la lecture continue.",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                            activity.handler.postDelayed(this, 45000)
                            return@runOnUiThread
                        }
                    }
                    // Teardown order: clear the playback flags, pause, end the session, release
                    // the player, then show the message.
                    activity.playbackActive = false
                    activity.needsPlaybackRestart = false
                    activity.pausePlayer()
                    activity.finishAndEndSession()
                    activity.releasePlayer()
                    activity.showPlayerError(
                        if (transientNetworkFailure) {
                            "Connexion au serveur perdue. Vérifiez votre connexion Internet, puis rouvrez la leçon depuis la bibliothèque."
                        } else {
                            // Non-transient errors show the error's own message when it has one,
                            // otherwise the expiry text.
                            error.message
                                ?: "Votre session de lecture a expiré. Rouvrez la leçon depuis la bibliothèque."
                        }
                    )
                }
            }
        }
    }
}
