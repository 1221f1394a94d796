/*
 * Runs one playback round trip against a real server on port 8090 and prints results instead of
 * asserting them. It first splits a video's subtitles from the other torrent files. It then sends
 * three players' results through the receiver's callback and prints what the receiver logged.
 */
package ru.rentaza.torrserve.server.local.services

import android.app.Application
import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowLog
import ru.rentaza.torrserve.server.api.Api
import ru.rentaza.torrserve.server.models.torrent.FileStat
import ru.rentaza.torrserve.utils.SubtitlesMatcher

/**
 * The app's launch code and an outside player: run it with the stub server of stubs/ listening.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val hash = "8a1f0c2e"

    @Test
    fun play() {
        // This is a fixed address, not a mock server, so saves succeed only if something listens
        // there.
        Api.host = "http://localhost:8090"
        val video = FileStat(1, "Series/Episode 1.mkv")
        val files = listOf(
            FileStat(2, "Series/Episode 1.eng.srt"),
            FileStat(3, "Series/Episode 1.forced.rus.ass"),
            FileStat(4, "Series/Episode 2.mkv"),
        )
        // The lambda builds each subtitle's URL from its file id, and the pair splits matched
        // subtitles from the remaining files.
        val (subtitles, rest) = SubtitlesMatcher.findSubtitles("Episode 1", files) { id -> "${Api.host}/play/$hash/$id" }
        println("playing ${video.path}")
        subtitles.forEach { println("subtitles: $it") }
        println("other files: ${rest.map { it.path }}")

        // Order matters: state index 0 means file 1, index 1 means file 4, and index 2 has no
        // file.
        val videos = listOf(1, 4)
        // Index 0 has two states. Timestamp 2000 is newer, so file 1 is saved at 2700 seconds, and
        // file 4 at 90.5.
        val states = """[
            {"index":0,"position":600000,"duration":2700000,"timestamp":1000},
            {"index":0,"position":2700000,"duration":2700000,"timestamp":2000},
            {"index":1,"position":90500,"duration":2700000,"timestamp":3000},
            {"index":2,"position":5000,"duration":2700000,"timestamp":4000}]"""
        play("com.github.magnetseries.atv", videos, Intent().putExtra("playback_states", states))
        // Index 1 means file 4, and 120000 ms becomes 120 seconds.
        play("com.justplus.player", videos, Intent().putExtra("index", 1).putExtra("position", 120000L))
        // This player package is unsupported, so it only produces a log entry.
        play("org.example.player", videos, Intent().putExtra("position", 1000L))

        ShadowLog.getLogsForTag("PlaybackPosition").forEach { println("receiver: ${it.msg}") }
    }

    /**
     * As the player: sends the callback back with its result and waits until the receiver is done.
     */
    private fun play(player: String, fileIds: List<Int>, result: Intent) {
        PlaybackPositionReceiver.pendingIntent(context, player, hash, fileIds).send(context, 0, result)
        shadowOf(Looper.getMainLooper()).idle()
        // wentAsync is true only when the receiver called goAsync to save. Its future then
        // completes on finish, with the wait bounded at 10 seconds.
        val receiver = shadowOf(shadowOf(context).registeredReceivers.single().broadcastReceiver)
        if (receiver.wentAsync()) {
            Shadow.extract<ShadowBroadcastPendingResult>(receiver.originalPendingResult).future.get(10, TimeUnit.SECONDS)
        }
    }
}
