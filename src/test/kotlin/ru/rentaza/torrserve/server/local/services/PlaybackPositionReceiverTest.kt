/*
 * Tests the receiver's pending-intent callback under Robolectric. send() fires the PendingIntent
 * with a player's result, then idles the main looper so the broadcast is delivered. A
 * MockWebServer receives the saves because Api.host points at it before each test. Every callback
 * is built for file ids 10 and 11, so a state's index picks its file id by position in that list.
 */
package ru.rentaza.torrserve.server.local.services

import android.app.Application
import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowLog
import ru.rentaza.torrserve.server.api.Api

@RunWith(RobolectricTestRunner::class)
class PlaybackPositionReceiverTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // server.url("") ends in a slash, and trimming it keeps "$host/viewed" from having a
        // double slash.
        Api.host = server.url("").toString().trimEnd('/')
    }

    @After
    fun stopServer() = server.shutdown()

    private fun send(player: String, hash: String, result: Intent) {
        // The result Intent fills its extras into the callback's saved Intent, which already
        // carries the player, hash and file ids.
        PlaybackPositionReceiver.pendingIntent(context, player, hash, listOf(10, 11)).send(context, 0, result)
        // Broadcasts are queued on the main looper. Without idling, the receiver would not have
        // run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun saved(): String =
        JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).toString()

    /**
     * single() fails unless exactly one receiver is registered.
     */
    private fun receiver() = shadowOf(context).registeredReceivers.single().broadcastReceiver

    @Test
    fun givesEachPlayerAndTorrentItsOwnCallback() {
        val magnet = PlaybackPositionReceiver.pendingIntent(context, "com.github.magnetseries.atv", "abc", listOf(10))
        assertNotEquals(magnet, PlaybackPositionReceiver.pendingIntent(context, "com.justplus.player", "abc", listOf(10)))
        assertNotEquals(magnet, PlaybackPositionReceiver.pendingIntent(context, "com.github.magnetseries.atv", "def", listOf(10)))

        val updated = PlaybackPositionReceiver.pendingIntent(context, "com.github.magnetseries.atv", "abc", listOf(12))
        // The same player and hash give an equal PendingIntent, but its saved Intent now holds the
        // new file ids, so later calls replace the extras.
        assertEquals(magnet, updated)
        assertArrayEquals(intArrayOf(12), shadowOf(updated).savedIntent.getIntArrayExtra("file_ids"))
    }

    @Test
    fun savesTheNewestMagnetSeriesStateOfEachFile() {
        // Index 0 appears twice, and the entry with timestamp 2 is the one saved, with 90500 ms
        // becoming 90.5 seconds. Index 5 lies beyond the two file ids, and a request count of 1
        // shows it sends nothing.
        val states = """[
            {"index":0,"position":30000,"duration":60000,"timestamp":1},
            {"index":0,"position":90500,"duration":60000,"timestamp":2},
            {"index":5,"position":1000,"duration":60000,"timestamp":3}]"""
        send("com.github.magnetseries.atv", "abc", Intent().putExtra("playback_states", states))

        assertEquals("""{"action":"set","hash":"abc","file_id":10,"position":90.5}""", saved())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun savesWhereJustPlusStopped() {
        // Index 1 maps to file id 11, and 2000 ms becomes position 2.
        send("com.justplus.player", "abc", Intent().putExtra("index", 1).putExtra("position", 2000L))

        assertEquals("""{"action":"set","hash":"abc","file_id":11,"position":2}""", saved())
    }

    @Test
    fun ignoresResultsThatSaveNothing() {
        // Four results must be dropped without saving: an unknown player, an empty hash, a result
        // with no position, and a broadcast with another action.
        val result = Intent().putExtra("position", 2000L)
        send("org.other.player", "abc", result)
        send("com.justplus.player", "", result)
        send("com.justplus.player", "abc", Intent())
        // The explicit Intent reaches the receiver class directly. Because only three log lines
        // are expected, action "other" is ignored without logging.
        context.sendBroadcast(Intent("other", null, context, PlaybackPositionReceiver::class.java)
            .putExtra("player", "com.justplus.player").putExtra("hash", "abc")
            .putExtra("file_ids", intArrayOf(10)).putExtra("position", 2000L))
        shadowOf(Looper.getMainLooper()).idle()

        // False means the receiver never called goAsync, so no save was started.
        assertFalse(shadowOf(receiver()).wentAsync())
        assertEquals(
            listOf(
                "unsupported player org.other.player",
                "incomplete playback result, player=com.justplus.player hash=",
                "no positions in com.justplus.player playback result for abc",
            ),
            ShadowLog.getLogsForTag("PlaybackPosition").map { it.msg }
        )
    }

    @Test
    fun logsAFailedSaveAndStillFinishes() {
        // A 500 reply makes Api.setViewed throw. The receiver must log that failure and still
        // finish.
        server.enqueue(MockResponse().setResponseCode(500))
        // There is no index extra, so index 0 selects file id 10.
        send("com.justplus.player", "abc", Intent().putExtra("position", 2000L))

        val pending = shadowOf(receiver()).originalPendingResult
        // The save runs after goAsync. The pending result's future completes on finish(), so
        // waiting on it ensures the log line exists before the check.
        Shadow.extract<ShadowBroadcastPendingResult>(pending).future.get(5, TimeUnit.SECONDS)
        assertEquals("unable to save positions for abc", ShadowLog.getLogsForTag("PlaybackPosition").single().msg)
    }
}
