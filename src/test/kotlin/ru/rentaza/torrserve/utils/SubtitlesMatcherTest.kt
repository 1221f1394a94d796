/*
 * Checks how SubtitlesMatcher splits a torrent's files for the base name "Movie" into subtitle
 * items and the rest, keeping input order in both.
 */
package ru.rentaza.torrserve.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rentaza.torrserve.server.models.torrent.FileStat

class SubtitlesMatcherTest {

    @Test
    fun findsTheVideosSubtitlesAmongTheTorrentsFiles() {
        val english = FileStat(1, "Show/Movie.eng.srt")
        val forced = FileStat(2, "Show/Movie_forced-rus.ASS")
        val sequel = FileStat(3, "Show/Movie2.srt")
        val other = FileStat(4, "Show/Other.eng.vtt")
        val untagged = FileStat(5, "Show/Movie en.sub")
        val video = FileStat(6, "Show/Movie.mkv")
        val info = FileStat(7, "Show/Movie.nfo")

        val (subtitles, rest) = SubtitlesMatcher.findSubtitles(
            "Movie", listOf(english, forced, sequel, other, untagged, video, info)
        ) { id -> "http://host/play/$id" }

        // Uppercase .ASS still gets text/x-ssa, so the extension's case is ignored. .sub has no
        // mapping and falls back to text/plain.
        assertEquals(
            listOf(
                SubtitlesMediaItem("http://host/play/1", "application/x-subrip", "eng", "Movie"),
                SubtitlesMediaItem("http://host/play/2", "text/x-ssa", "rus", "forced"),
                SubtitlesMediaItem("http://host/play/5", "text/plain", null, "en"),
            ),
            subtitles
        )
        // Movie2.srt stays out even though it starts with "Movie", as does another video's
        // subtitle. Non-subtitle files, including the video itself, remain in rest.
        assertEquals(listOf(sequel, other, video, info), rest)
    }
}
