/*
 * Wraps the secure video backend's HTTP API with OkHttp. It sends JSON requests and turns the
 * responses into data classes or raw JSONObjects. The private helpers post, getObject and getArray
 * prefix Config.apiBaseUrl(), attach a Bearer token when one is given, raise ApiError built by
 * apiError on a non-success status, and strip a "data" envelope. login or linkLogin yields the
 * token that every authenticated call takes first, and start yields the session id that heartbeat
 * and end reuse. Every call uses execute(), which blocks the calling thread. upcoming and
 * latestAndroidVersion swallow all failures instead of throwing.
 */
package dz.levelup.secureplayer

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SecureVideoApi(context: Context) {
    /**
     * Unchecked error carrying the HTTP status; post, getObject, getArray and downloadAttachment
     * throw it on a non-success response, with the text built by apiError.
     */
    class ApiError(message: String, val code: Int) : SecurityException(message)

    data class LoginResult(val token: String, val pending: Boolean, val fullName: String)
    data class Attachment(val id: String, val name: String, val fileSize: Int, val mimeType: String?)
    data class CatalogVideo(
        val id: String,
        val title: String,
        val description: String?,
        val durationSec: Int?,
        val thumbnailUrl: String?,
        val order: Int,
        val provider: String?,
        val completed: Boolean,
        val seconds: Int,
        val attachments: List<Attachment> = emptyList(),
    )
    data class CatalogCourse(
        val id: String,
        val title: String,
        val category: String?,
        val coverImageUrl: String?,
        val completedCount: Int,
        val lastWatchedVideoId: String?,
        val lastWatchedAt: String?,
        val videos: List<CatalogVideo>,
    )
    data class PlaybackResult(val sessionId: String, val playbackUrl: String, val fullName: String, val maskedPhone: String, val accountId: String)

    /**
     * One client is shared by every call, with a 15 s connect and 20 s read timeout; the write
     * timeout keeps OkHttp's default.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Read once at construction and sent with login, linkLogin and start.
     */
    val appVersion = Config.versionName(context.applicationContext)

    /**
     * {"data":{"a":1}} becomes {"a":1}; a "data" array, a "data" scalar or no "data" key leaves
     * the whole object unchanged.
     */
    private fun JSONObject.unwrap(): JSONObject =
        if (has("data") && opt("data") is JSONObject) getJSONObject("data") else this

    /**
     * Sent without a token, since none exists yet. A missing accessToken or requiresApproval makes
     * getString/getBoolean throw JSONException rather than ApiError, while a missing participant
     * only leaves fullName empty.
     */
    fun login(identifier: String, password: String, installationId: String): LoginResult {
        val body = JSONObject()
            .put("identifier", identifier)
            .put("password", password)
            .put("installationId", installationId)
            .put("platform", "ANDROID")
            .put("appVersion", appVersion)
            .put("deviceLabel", Build.MANUFACTURER + " " + Build.MODEL)
        val json = post("videos/secure/auth/login", body, null)
        val participant = json.optJSONObject("participant")
        return LoginResult(json.getString("accessToken"), json.getBoolean("requiresApproval"), participant?.optString("fullName") ?: "")
    }

    /**
     * Same request and result shape as login, but a launch token replaces the identifier and
     * password.
     */
    fun linkLogin(launchToken: String, installationId: String): LoginResult {
        val body = JSONObject()
            .put("launchToken", launchToken)
            .put("installationId", installationId)
            .put("platform", "ANDROID")
            .put("appVersion", appVersion)
            .put("deviceLabel", Build.MANUFACTURER + " " + Build.MODEL)
        val json = post("videos/secure/auth/link-login", body, null)
        val participant = json.optJSONObject("participant")
        return LoginResult(json.getString("accessToken"), json.getBoolean("requiresApproval"), participant?.optString("fullName") ?: "")
    }

    /**
     * Entries that are not objects or have a blank id are dropped. The name fallback uses the
     * 1-based position in the raw array, so skipped entries still count: an unnamed third entry
     * becomes "Document 3". A missing or negative fileSize becomes 0.
     */
    private fun parseAttachments(array: JSONArray?): List<Attachment> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                add(Attachment(
                    id,
                    item.optString("name").ifBlank { "Document ${index + 1}" },
                    item.optInt("fileSize").coerceAtLeast(0),
                    item.optString("mimeType").ifBlank { null },
                ))
            }
        }
    }

    // A JSON null reads as no text, like a missing key or a blank text, and not as "null".
    private fun JSONObject.optText(name: String): String? = if (isNull(name)) null else optString(name).ifBlank { null }

    /**
     * Each course and video row must be a JSON object, and each video needs an id, or
     * JSONException is thrown. A durationSec that is missing, JSON null, 0 or negative becomes
     * null. order defaults to the 1-based position, and the title fallback uses that raw position
     * too, before the list is re-sorted. sortedBy is stable, so videos with equal order keep
     * server order.
     */
    fun catalog(token: String): List<CatalogCourse> {
        val rows = getArray("videos/secure/catalog", token)
        return buildList {
            for (index in 0 until rows.length()) {
                val course = rows.getJSONObject(index)
                val videos = buildList {
                    val videoRows = course.optJSONArray("videos") ?: JSONArray()
                    for (videoIndex in 0 until videoRows.length()) {
                        val video = videoRows.getJSONObject(videoIndex)
                        add(CatalogVideo(
                            video.getString("id"),
                            video.optString("title").ifBlank { "Vidéo ${videoIndex + 1}" },
                            video.optText("description"),
                            if (video.has("durationSec") && !video.isNull("durationSec")) video.optInt("durationSec").takeIf { it > 0 } else null,
                            video.optText("thumbnailUrl"),
                            video.optInt("order", videoIndex + 1),
                            video.optString("provider").ifBlank { null },
                            video.optBoolean("completed"),
                            video.optInt("seconds").coerceAtLeast(0),
                            parseAttachments(video.optJSONArray("attachments")),
                        ))
                    }
                }.sortedBy { it.order }
                // completedCount takes the server value when it is numeric, otherwise the count of
                // completed videos, then is clamped to the video count: 7 with 5 videos gives 5,
                // and -1 gives 0.
                add(CatalogCourse(
                    course.optString("id"),
                    course.optString("title").ifBlank { "Formation Campus Nova" },
                    course.optString("category").ifBlank { null },
                    course.optString("coverImageUrl").ifBlank { null },
                    course.optInt("completedCount", videos.count { it.completed }).coerceIn(0, videos.size),
                    course.optText("lastWatchedVideoId"),
                    course.optText("lastWatchedAt"),
                    videos,
                ))
            }
        }
    }


    data class UpcomingCourse(
        val id: String,
        val shortId: String,
        val title: String,
        val city: String?,
        val startDate: String?,
        val category: String?,
        val price: Double?,
        val displayedSpots: Int?,
        val registeredCount: Int,
        val trainerFirstName: String?,
        val trainerLastName: String?,
        val trainerAvatarUrl: String?,
    )

    // Prochaines formations, lues sur une route publique sans authentification.
    fun upcoming(): List<UpcomingCourse> {
        /**
         * Public route, so no Authorization header; any exception, including a malformed body,
         * ends in an empty list.
         */
        return try {
            val request = Request.Builder()
                .url("${Config.apiBaseUrl()}courses/public/upcoming")
                .get()
                .build()

            // A non-success status returns an empty list without reading the body.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()

                val text = response.body?.string().orEmpty()
                // Accepts either a bare array or an object whose "data" holds the array; an object
                // without such an array yields no rows.
                val rows = if (text.trimStart().startsWith("[")) {
                    JSONArray(text)
                } else {
                    JSONObject(text).optJSONArray("data") ?: JSONArray()
                }

                buildList {
                    for (index in 0 until rows.length()) {
                        val item = rows.getJSONObject(index)
                        val trainer = item.optJSONObject("trainer")
                        val relativeAvatar = trainer?.optString("caricatureUrl")?.ifBlank { null }
                        val fallbackAvatar = trainer?.optString("photoUrl")?.ifBlank { null }
                        // caricatureUrl is taken as a path and prefixed with Config.siteOrigin();
                        // photoUrl is used as it stands only when caricatureUrl is blank. price
                        // and displayedSpots are null when missing or JSON null; a non-numeric
                        // price reads as NaN through optDouble. A missing registeredCount reads as
                        // 0.
                        add(UpcomingCourse(
                            item.optString("id"),
                            item.optString("shortId"),
                            item.optString("title"),
                            item.optString("city").ifBlank { null },
                            item.optString("startDate").ifBlank { null },
                            item.optString("category").ifBlank { null },
                            if (item.has("price") && !item.isNull("price")) item.optDouble("price") else null,
                            if (item.has("displayedSpots") && !item.isNull("displayedSpots")) item.optInt("displayedSpots") else null,
                            item.optInt("registeredCount"),
                            trainer?.optString("firstName")?.ifBlank { null },
                            trainer?.optString("lastName")?.ifBlank { null },
                            relativeAvatar?.let { "${Config.siteOrigin()}$it" } ?: fallbackAvatar,
                        ))
                    }
                }
            }
        } catch (_: Exception) {
            // Toute erreur réseau ou de format donne une liste vide.
            emptyList()
        }
    }

    // Dernière version Android publiée.
    fun latestAndroidVersion(): String? {
        // Reads versions.json from the site origin rather than the API base. A missing or blank
        // "android" key, a bad status or any exception all give null.
        return try {
            val request = Request.Builder()
                .url("${Config.siteOrigin()}/downloads/versions.json")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null

                val body = response.body?.string().orEmpty()
                JSONObject(body).optString("android").ifBlank { null }
            }
        } catch (_: Exception) {
            // En cas d'échec, aucune version n'est renvoyée.
            null
        }
    }

    /**
     * The watermark object and its three strings are required; a missing one throws JSONException
     * after the server has already opened the session.
     */
    fun start(token: String, videoId: String): PlaybackResult {
        val body = JSONObject().put("videoId", videoId).put("appVersion", appVersion)
        val json = post("videos/secure/playback/start", body, token)
        val watermark = json.getJSONObject("watermark")
        return PlaybackResult(
            json.getString("sessionId"),
            json.getString("playbackUrl"),
            watermark.getString("fullName"),
            watermark.getString("maskedPhone"),
            watermark.getString("accountId")
        )
    }

    /**
     * The parsed response is discarded, but post still throws on a failure status or a body that
     * is not a JSON object.
     */
    fun heartbeat(token: String, sessionId: String, positionSeconds: Double) {
        post("videos/secure/playback/$sessionId/heartbeat", JSONObject().put("positionSeconds", positionSeconds), token)
    }

    fun end(token: String, sessionId: String, positionSeconds: Double) {
        post("videos/secure/playback/$sessionId/end", JSONObject().put("positionSeconds", positionSeconds), token)
    }

    /**
     * The request body is an empty JSON object; the video id travels only in the path.
     */
    fun complete(token: String, videoId: String) {
        post("videos/secure/progress/$videoId/complete", JSONObject(), token)
    }

    // Télécharge une pièce jointe dans un fichier .part, renommé vers la cible une fois complet.
    fun downloadAttachment(token: String, attachmentId: String, target: File): String? {
        // Uri.encode escapes the attachment id so it stays a single path segment.
        val request = Request.Builder()
            .url("${Config.apiBaseUrl()}videos/secure/attachments/${Uri.encode(attachmentId)}/download")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is read as text so apiError can extract the server's message.
                val body = response.body?.string().orEmpty()
                throw ApiError(apiError(body, response.code), response.code)
            }
            // A null body on a success status is reported as IOException rather than ApiError.
            val body = response.body ?: throw IOException("Réponse vide")
            // The partial file sits next to the target, so the final rename stays within one
            // directory.
            val partial = File(target.parentFile, target.name + ".part")
            try {
                // Streams the whole body to disk without holding it in memory.
                partial.outputStream().use { output -> body.byteStream().use { it.copyTo(output) } }
                // An existing target is removed first so the rename can take its place; a failed
                // rename throws IOException.
                if (target.exists()) target.delete()
                if (!partial.renameTo(target)) throw IOException("Enregistrement du document impossible")
            } finally {
                // After a successful rename the .part file no longer exists, so this only removes
                // leftovers from a failed copy or rename.
                partial.delete()
            }
            // Returns the MIME type without parameters: "application/pdf; charset=binary" gives
            // "application/pdf", and a missing or blank header gives null.
            return response.header("Content-Type")?.substringBefore(';')?.trim()?.ifBlank { null }
        }
    }

    // Note personnelle rattachée à la leçon.
    fun lessonNote(token: String, videoId: String): JSONObject = getObject("videos/secure/learning/$videoId/note", token)

    /**
     * The revision goes with the text so the server can judge the save against the stored note;
     * the server's unwrapped object is returned.
     */
    fun saveLessonNote(token: String, videoId: String, text: String, revision: Int): JSONObject =
        post("videos/secure/learning/$videoId/note", JSONObject().put("text", text).put("revision", revision), token)

    // Résumé de la leçon : POST pour le demander, GET pour le lire.
    fun lessonSummary(token: String, videoId: String, request: Boolean): JSONObject =
        if (request) post("videos/secure/learning/$videoId/summary", JSONObject(), token)
        else getObject("videos/secure/learning/$videoId/summary", token)

    /**
     * The body is read before the status check so a failure message can quote it; a success body
     * must parse as a JSON object.
     */
    private fun getObject(path: String, token: String): JSONObject {
        val req = Request.Builder()
            .url("${Config.apiBaseUrl()}$path")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiError(apiError(body, res.code), res.code)
            return JSONObject(body).unwrap()
        }
    }

    /**
     * Authorization is added only for a non-null token, which is how login and linkLogin send
     * anonymous requests. A success body that is empty or not a JSON object throws JSONException.
     */
    private fun post(path: String, body: JSONObject, token: String?): JSONObject {
        val req = Request.Builder()
            .url("${Config.apiBaseUrl()}$path")
            .post(body.toString().toRequestBody(jsonType))
        if (token != null) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiError(apiError(text, res.code), res.code)
            return JSONObject(text).unwrap()
        }
    }

    /**
     * Same array-or-envelope handling as upcoming, but failures surface as ApiError or
     * JSONException instead of an empty list.
     */
    private fun getArray(path: String, token: String): JSONArray {
        val req = Request.Builder()
            .url("${Config.apiBaseUrl()}$path")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiError(apiError(text, res.code), res.code)
            return if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text).optJSONArray("data") ?: JSONArray()
        }
    }

    /**
     * Builds the ApiError text from a failure body. {"message":["a","b"]} with code 400 gives "a ·
     * b (400)", and {"error":{"message":"x"}} gives "x (400)". A blank or unparsable body falls
     * back to the generic refusal text with the code.
     */
    private fun apiError(body: String, code: Int): String {
        return try {
            val json = JSONObject(body)
            // A numeric or JSON-null "message" falls through to the nested error.message.
            val message = when (val value = json.opt("message")) {
                is JSONArray -> (0 until value.length()).joinToString(" · ") { value.optString(it) }
                is String -> value
                else -> json.optJSONObject("error")?.optString("message")
            }
            if (message.isNullOrBlank()) "Connexion sécurisée refusée ($code)" else "$message ($code)"
        } catch (_: Throwable) { "Connexion sécurisée refusée ($code)" }
    }
}
