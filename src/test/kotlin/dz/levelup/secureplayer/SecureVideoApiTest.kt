/*
 * Checks how SecureVideoApi turns raw HTTP replies into values and errors, using a MockWebServer
 * that gives out one queued reply per request. start points the levelup.apiBaseUrl system property
 * at the server's /api/v1/ path before any call, and stop clears it. Each test queues a reply and
 * then calls a freshly built API, so every call uses up exactly one reply, in the order they were
 * queued.
 */
package dz.levelup.secureplayer

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of SecureVideoApi against bodies that the stand-in server never sends. */
@RunWith(RobolectricTestRunner::class)
class SecureVideoApiTest {
    private val web = MockWebServer()
    /**
     * This is a getter, so every use builds a new SecureVideoApi only after start has set the base
     * URL property.
     */
    private val api get() = SecureVideoApi(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        web.start()
        // The URL carries the port the server bound at start, so this line must follow
        // web.start().
        System.setProperty("levelup.apiBaseUrl", web.url("/api/v1/").toString())
    }

    @After
    fun stop() {
        web.shutdown()
        System.clearProperty("levelup.apiBaseUrl")
    }

    /**
     * Replies are given out in the order they are queued, one per request, so each queued reply
     * must match exactly one API call.
     */
    private fun reply(code: Int, body: String, type: String = "application/json") =
        web.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body))

    /**
     * Queues an error reply and returns the ApiError that lessonNote throws for it. This lets each
     * message check cost exactly one request.
     */
    private fun failure(code: Int, body: String): SecureVideoApi.ApiError {
        reply(code, body)
        return assertThrows(SecureVideoApi.ApiError::class.java) { api.lessonNote("t", "v") }
    }

    @Test
    fun errorTextIsBuiltFromTheBodyAndKeepsTheCode() {
        // The expected texts show the rules. A message array is joined with " · ", a message
        // string is used as it is, and a nested error.message is found too. The HTTP code is
        // always added in parentheses: ["a","b"] with 400 gives "a · b (400)".
        assertEquals("a · b (400)", failure(400, """{"message":["a","b"]}""").message)
        assertEquals("Refusé (403)", failure(403, """{"message":"Refusé"}""").message)
        assertEquals("Imbriqué (422)", failure(422, """{"error":{"message":"Imbriqué"}}""").message)
        // A body that is not JSON falls back to the generic refusal text, while code still carries
        // 502.
        val unreadable = failure(502, "<html>Bad gateway</html>")
        assertEquals("Connexion sécurisée refusée (502)", unreadable.message)
        assertEquals(502, unreadable.code)
        // takeRequest returns the earliest recorded request, so this checks the path of the 400
        // call: the video id goes into learning/<id>/note under the base path.
        assertEquals("/api/v1/videos/secure/learning/v/note", web.takeRequest().path)
    }

    @Test
    fun bodiesMayComeWrappedInDataOrBare() {
        // A reply wrapped in data and a bare reply must read the same.
        reply(200, """{"data":{"text":"enveloppé","revision":2}}""")
        assertEquals("enveloppé", api.lessonNote("t", "v").getString("text"))
        reply(200, """{"text":"nu","revision":1}""")
        assertEquals("nu", api.lessonNote("t", "v").getString("text"))
        reply(200, """{"data":[1],"status":"READY"}""")
        assertEquals("READY", api.lessonSummary("t", "v", false).getString("status"))
        // A catalog video without a title gets a numbered default title, here "Vidéo 1" for the
        // first video.
        reply(200, """[{"id":"c","videos":[{"id":"v"}]}]""")
        assertEquals("Vidéo 1", api.catalog("t").single().videos.single().title)
        reply(200, """{"data":[{"id":"c"}]}""")
        assertEquals("c", api.catalog("t").single().id)
        // An object with neither a data field nor a top-level array gives an empty catalog, not an
        // error.
        reply(200, """{"courses":[{"id":"c"}]}""")
        assertEquals(emptyList<SecureVideoApi.CatalogCourse>(), api.catalog("t"))
    }

    @Test
    fun jsonNullsInTheCatalogReadAsNone() {
        // Fields sent as explicit JSON null must read as Kotlin null.
        reply(200, """[{"id":"c","lastWatchedVideoId":null,"lastWatchedAt":null,
            "videos":[{"id":"v","description":null,"thumbnailUrl":null}]}]""")
        val course = api.catalog("t").single()
        assertNull(course.lastWatchedVideoId)
        assertNull(course.lastWatchedAt)
        assertNull(course.videos.single().description)
        assertNull(course.videos.single().thumbnailUrl)
    }

    @Test
    fun anAttachmentIsWrittenWholeWithItsBareMimeType() {
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "fiche.pdf")
        // The Content-Type carries a parameter, and the call must return only the media type
        // before the semicolon.
        reply(200, "%PDF-1.4 contenu", "application/pdf; charset=binary")
        assertEquals("application/pdf", api.downloadAttachment("t", "a 1", target))
        assertEquals("%PDF-1.4 contenu", target.readText())
        // After a successful download, no file named like the target plus .part may be left
        // behind.
        assertFalse(File(target.path + ".part").exists())
        // The attachment id is percent-encoded as one path segment, so "a 1" becomes a%201.
        assertEquals("/api/v1/videos/secure/attachments/a%201/download", web.takeRequest().path)

        reply(404, """{"message":"Document introuvable."}""")
        val error = assertThrows(SecureVideoApi.ApiError::class.java) { api.downloadAttachment("t", "b", File(target.parent, "b.pdf")) }
        assertEquals("Document introuvable. (404)", error.message)
        // A 404 reply must leave no target file on disk.
        assertFalse(File(target.parent, "b.pdf").exists())
    }
}
