/*
 * Parses a player's result into one playback state per JSON array entry, keeping entry order and
 * any repeated index.
 */
package ru.rentaza.torrserve.ui.activities.play.players

import android.content.Intent
import org.json.JSONArray
import ru.rentaza.torrserve.server.local.services.PlaybackPositionReceiver.PlaybackState

object MagnetSeries {

    /**
     * The result holds a JSON array of states, one for each episode played, in "playback_states".
     */
    fun parseResult(intent: Intent): List<PlaybackState> {
        // A missing extra returns an empty list before any parsing. Malformed JSON makes the
        // JSONArray constructor throw.
        val states = JSONArray(intent.getStringExtra("playback_states") ?: return emptyList())
        return (0 until states.length()).map { i ->
            val state = states.getJSONObject(i)
            // getInt and getLong throw on an absent field, so one incomplete entry fails the whole
            // parse.
            PlaybackState(
                index = state.getInt("index"),
                position = state.getLong("position"),
                duration = state.getLong("duration"),
                timestamp = state.getLong("timestamp"),
            )
        }
    }
}
