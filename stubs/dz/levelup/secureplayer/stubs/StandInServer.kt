package dz.levelup.secureplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's server (the school's API under /api/v1/ and its site files), for the
 * tests and the start. It does the real work in memory from stubs/seed.json: passwords and
 * one-time link tokens, device approval (a participant's first installation is approved, any
 * other stays pending), signed tokens whose payload carries "sub", the catalog with each
 * participant's progress, playback sessions, lesson documents, notes with revisions and summaries
 * made from the lesson's own text.
 *
 * Run alone: main(port), then point the app at http://127.0.0.1:<port>/api/v1/.
 */
class StandInServer(port: Int = 0) {
    class Account(val id: String, val identifier: String, val phone: String, val password: String,
                  val fullName: String, val approved: MutableSet<String>, val courses: List<String>)
    class Progress(var completed: Boolean = false, var seconds: Int = 0)
    class Session(val accountId: String, val videoId: String, var ended: Boolean = false, var heartbeats: Int = 0)
    class Note(val text: String, val revision: Int)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val seed = JSONObject(StandInServer::class.java.getResource("/seed.json")!!.readText())
    private val secret = UUID.randomUUID().toString().toByteArray()
    val accounts = seed.getJSONArray("accounts").objects().map {
        Account(it.getString("id"), it.getString("identifier"), it.getString("phone"), it.getString("password"),
            it.getString("fullName"), it.getJSONArray("approvedInstallations").strings().toMutableSet(),
            it.getJSONArray("courses").strings())
    }
    private val linkTokens = seed.getJSONArray("accounts").objects()
        .flatMap { account -> account.getJSONArray("linkTokens").strings().map { it to account.getString("id") } }
        .toMap(HashMap())
    private val courses = seed.getJSONArray("courses").objects().associateBy { it.getString("id") }
    private val videos = courses.values.flatMap { course -> course.getJSONArray("videos").objects().map { it to course } }
        .associateBy { it.first.getString("id") }
    val progress = HashMap<String, Progress>()
    private val lastWatched = HashMap<String, Pair<String, String>>()
    val sessions = HashMap<String, Session>()
    private val notes = HashMap<String, Note>()
    private val summarySteps = HashMap<String, Int>()
    var androidVersion: String = seed.getJSONObject("versions").getString("android")

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> answer(exchange) }
    }
    val origin get() = "http://127.0.0.1:${http.address.port}"
    val baseUrl get() = "$origin/api/v1/"

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) {
                route(exchange.requestMethod, exchange.requestURI.path, JSONObject(text.ifBlank { "{}" }),
                    exchange.requestHeaders.getFirst("Authorization"))
            }
        } catch (_: Exception) {
            failure(400, "Requête invalide.")
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(method: String, path: String, body: JSONObject, authorization: String?): Reply {
        val api = path.removePrefix("/api/v1/")
        return when {
            method == "GET" && path == "/downloads/versions.json" -> json(200, JSONObject().put("android", androidVersion))
            method == "GET" && api == "courses/public/upcoming" -> json(200, JSONObject().put("data", seed.getJSONArray("upcoming")))
            method == "POST" && api == "videos/secure/auth/login" -> {
                val identifier = body.optString("identifier").trim()
                val account = accounts.firstOrNull {
                    (it.identifier.equals(identifier, ignoreCase = true) || it.phone == identifier) &&
                        it.password == body.optString("password")
                } ?: return failure(401, "Identifiant ou mot de passe incorrect.")
                signIn(account, body)
            }
            method == "POST" && api == "videos/secure/auth/link-login" -> {
                // A link token works once.
                val accountId = linkTokens.remove(body.optString("launchToken"))
                    ?: return failure(401, "Ce lien de connexion n’est plus valide. Connectez-vous avec votre mot de passe.")
                signIn(accounts.first { it.id == accountId }, body)
            }
            api.startsWith("videos/secure/") -> {
                val (account, installationId) = verify(authorization)
                    ?: return failure(401, "Session expirée. Reconnectez-vous.")
                if (installationId !in account.approved) return failure(403, "Cet appareil n’est pas encore approuvé.")
                secure(method, api.removePrefix("videos/secure/").split("/"), body, account)
            }
            else -> failure(404, "Ressource introuvable.")
        }
    }

    /**
     * A participant's first installation is approved; any other one waits for approval.
     */
    private fun signIn(account: Account, body: JSONObject): Reply {
        val installationId = body.optString("installationId").ifBlank { return failure(400, "installationId manquant.") }
        if (account.approved.isEmpty()) account.approved += installationId
        val payload = JSONObject().put("sub", account.id).put("iid", installationId).put("iat", Instant.now().epochSecond)
        val unsigned = base64(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray()) + "." +
            base64(payload.toString().toByteArray())
        return json(200, JSONObject().put("data", JSONObject()
            .put("accessToken", "$unsigned.${base64(sign(unsigned))}")
            .put("requiresApproval", installationId !in account.approved)
            .put("participant", JSONObject().put("id", account.id).put("fullName", account.fullName))))
    }

    private fun verify(authorization: String?): Pair<Account, String>? {
        val parts = authorization?.removePrefix("Bearer ")?.split(".")?.takeIf { it.size == 3 } ?: return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, sign("${parts[0]}.${parts[1]}"))) return null
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        return (accounts.firstOrNull { it.id == payload.optString("sub") } ?: return null) to payload.optString("iid")
    }

    private fun secure(method: String, route: List<String>, body: JSONObject, account: Account): Reply {
        val key = { videoId: String -> "${account.id}:$videoId" }
        return when {
            method == "GET" && route == listOf("catalog") -> json(200, JSONArray(account.courses.map { catalogCourse(account, it) }))
            method == "POST" && route == listOf("playback", "start") -> {
                val (video, course) = lesson(account, body.optString("videoId")) ?: return failure(404, "Leçon introuvable.")
                val sessionId = UUID.randomUUID().toString()
                sessions[sessionId] = Session(account.id, video.getString("id"))
                lastWatched["${account.id}:${course.getString("id")}"] = video.getString("id") to Instant.now().toString()
                json(200, JSONObject().put("data", JSONObject()
                    .put("sessionId", sessionId)
                    .put("playbackUrl", "$origin/media/${video.getString("id")}.mp4?session=$sessionId")
                    .put("watermark", JSONObject()
                        .put("fullName", account.fullName)
                        .put("maskedPhone", account.phone.take(4) + "•".repeat(account.phone.length - 6) + account.phone.takeLast(2))
                        .put("accountId", account.id))))
            }
            method == "POST" && route.size == 3 && route[0] == "playback" && route[2] in setOf("heartbeat", "end") -> {
                val session = sessions[route[1]]?.takeIf { it.accountId == account.id }
                    ?: return failure(404, "Session de lecture introuvable.")
                if (session.ended) return failure(410, "Cette session de lecture est terminée. Rouvrez la leçon.")
                progress.getOrPut(key(session.videoId)) { Progress() }.seconds = body.optDouble("positionSeconds", 0.0).toInt()
                if (route[2] == "end") session.ended = true else session.heartbeats += 1
                json(200, JSONObject().put("ok", true))
            }
            method == "POST" && route.size == 3 && route[0] == "progress" && route[2] == "complete" -> {
                lesson(account, route[1]) ?: return failure(404, "Leçon introuvable.")
                progress.getOrPut(key(route[1])) { Progress() }.completed = true
                json(200, JSONObject().put("data", JSONObject().put("completed", true)))
            }
            method == "GET" && route.size == 3 && route[0] == "attachments" && route[2] == "download" -> {
                val attachment = account.courses.flatMap { courses.getValue(it).getJSONArray("videos").objects() }
                    .flatMap { it.getJSONArray("attachments").objects() }
                    .firstOrNull { it.getString("id") == route[1] } ?: return failure(404, "Document introuvable.")
                Reply(200, attachment.getString("content").toByteArray(), attachment.getString("mimeType"))
            }
            route.size == 3 && route[0] == "learning" -> {
                val (video, _) = lesson(account, route[1]) ?: return failure(404, "Leçon introuvable.")
                when {
                    route[2] == "note" && method == "GET" -> noteReply(notes[key(route[1])])
                    route[2] == "note" && method == "POST" -> {
                        val current = notes[key(route[1])] ?: Note("", 0)
                        if (body.optInt("revision", -1) != current.revision) {
                            return failure(409, "Vos notes ont changé sur un autre appareil. Rechargez-les avant d’enregistrer.")
                        }
                        noteReply(Note(body.optString("text"), current.revision + 1).also { notes[key(route[1])] = it })
                    }
                    route[2] == "summary" -> summary(video, requested = method == "POST")
                    else -> failure(404, "Ressource introuvable.")
                }
            }
            else -> failure(404, "Ressource introuvable.")
        }
    }

    private fun noteReply(note: Note?) =
        json(200, JSONObject().put("data", JSONObject().put("text", note?.text ?: "").put("revision", note?.revision ?: 0)))

    /**
     * A request starts the summary; each later check moves it one step, from TRANSCRIBING through
     * SUMMARIZING to READY. A lesson without a description has no text to summarize.
     */
    private fun summary(video: JSONObject, requested: Boolean): Reply {
        val videoId = video.getString("id")
        val description = video.optString("description")
        val status = JSONObject()
        if (requested && description.isBlank()) {
            return json(200, status.put("status", "UNAVAILABLE").put("error", "Cette leçon n’a pas de texte à résumer."))
        }
        val step = when {
            requested -> summarySteps.getOrPut(videoId) { 0 }
            videoId in summarySteps -> minOf(summarySteps.getValue(videoId) + 1, 2).also { summarySteps[videoId] = it }
            else -> return json(200, status.put("status", "NONE"))
        }
        status.put("status", listOf("TRANSCRIBING", "SUMMARIZING", "READY")[step])
        if (step == 2) {
            val points = description.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
            status.put("summary", "« ${video.getString("title")} » en bref :\n" + points.joinToString("\n") { "• $it" })
        }
        return json(200, JSONObject().put("data", status))
    }

    private fun lesson(account: Account, videoId: String): Pair<JSONObject, JSONObject>? =
        videos[videoId]?.takeIf { (_, course) -> course.getString("id") in account.courses }

    private fun catalogCourse(account: Account, courseId: String): JSONObject {
        val course = courses.getValue(courseId)
        val rows = course.getJSONArray("videos").objects().map { video ->
            val state = progress[account.id + ":" + video.getString("id")] ?: Progress()
            JSONObject(video.toString()).put("completed", state.completed).put("seconds", state.seconds).put(
                "attachments",
                JSONArray(video.getJSONArray("attachments").objects().map { JSONObject(it.toString()).apply { remove("content") } }),
            )
        }
        val watched = lastWatched["${account.id}:$courseId"]
        return JSONObject()
            .put("id", courseId)
            .put("title", course.getString("title"))
            .put("category", course.optString("category"))
            .put("completedCount", rows.count { it.getBoolean("completed") })
            .put("lastWatchedVideoId", watched?.first)
            .put("lastWatchedAt", watched?.second)
            .put("videos", JSONArray(rows))
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun json(status: Int, value: Any) = Reply(status, value.toString().toByteArray())

    private fun failure(status: Int, message: String) = json(status, JSONObject().put("statusCode", status).put("message", message))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Serveur de remplacement : ${server.baseUrl}")
        }
    }
}
