/*
 * Turns one player's result Intent into at most one playback state, stamped with the clock time at
 * parsing.
 */
package ru.rentaza.torrserve.ui.activities.play.players

import android.content.Intent
import ru.rentaza.torrserve.server.local.services.PlaybackPositionReceiver.PlaybackState

object JustPlus {

    /**
     * The result holds the index of the file played and where it stopped.
     */
    fun parseResult(intent: Intent): List<PlaybackState> {
        // Position is the only required extra. A missing index or duration falls back to 0, so
        // position 2000 alone yields index 0 and duration 0.
        if (!intent.hasExtra("position")) return emptyList()
        return listOf(
            PlaybackState(
                index = intent.getIntExtra("index", 0),
                position = intent.getLongExtra("position", 0),
                duration = intent.getLongExtra("duration", 0),
                timestamp = System.currentTimeMillis(),
            )
        )
    }
}
