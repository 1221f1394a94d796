/*
 * Receives playback results that external players send back as broadcasts and stores the watched
 * position of each torrent file through Api. pendingIntent builds the broadcast that carries the
 * player, the torrent hash and the ordered file ids. onReceive checks those extras and picks a
 * parser by player. It keeps the newest state per file index, then saves on an IO coroutine while
 * goAsync keeps the broadcast open.
 */
package ru.rentaza.torrserve.server.local.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rentaza.torrserve.server.api.Api
import ru.rentaza.torrserve.ui.activities.play.players.JustPlus
import ru.rentaza.torrserve.ui.activities.play.players.MagnetSeries

class PlaybackPositionReceiver : BroadcastReceiver() {

    companion object {
        private const val ACTION = "ru.rentaza.torrserve.PLAYBACK_POSITION"

        private const val EXTRA_PLAYER = "player"
        private const val EXTRA_HASH = "hash"
        private const val EXTRA_FILE_IDS = "file_ids"
        private const val TAG = "PlaybackPosition"

        /**
         * Keyed by player package name; a result from a player missing here is logged and dropped.
         */
        private val parsers: Map<String, (Intent) -> List<PlaybackState>> = mapOf(
            "com.github.magnetseries.atv" to MagnetSeries::parseResult,
            "com.justplus.player" to JustPlus::parseResult,
        )

        fun pendingIntent(
            context: Context,
            player: String,
            hash: String,
            fileIds: List<Int>
        ): PendingIntent {
            val intent = Intent(context, PlaybackPositionReceiver::class.java).apply {
                action = ACTION
                putExtra(EXTRA_PLAYER, player)
                putExtra(EXTRA_HASH, hash)
                // Order matters: each PlaybackState.index is used as a position in this array.
                putExtra(EXTRA_FILE_IDS, fileIds.toIntArray())
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // A mutable PendingIntent on Android 12+ lets the sending player fill in the
                    // result extras that the parser reads.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // The request code is derived from player plus hash, so each player and torrent pair
            // gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces that pair's extras.
            return PendingIntent.getBroadcast(context, (player + hash).hashCode(), intent, flags)
        }
    }

    data class PlaybackState(
        val index: Int,
        val position: Long,
        val duration: Long,
        val timestamp: Long,
    )

    data class Position(
        val fileId: Int,
        val position: Long,
        val duration: Long,
        val updatedAt: Long,
    )

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION) return
        val player = intent.getStringExtra(EXTRA_PLAYER)
        val hash = intent.getStringExtra(EXTRA_HASH)
        val fileIds = intent.getIntArrayExtra(EXTRA_FILE_IDS)
        if (player.isNullOrBlank() || hash.isNullOrBlank() || fileIds == null) {
            Log.w(TAG, "incomplete playback result, player=$player hash=$hash")
            return
        }

        val parse = parsers[player] ?: run {
            Log.w(TAG, "unsupported player $player")
            return
        }

        /**
         * If index 1 has states with timestamps 100 and 250, only the state at 250 is kept below.
         */
        val byIndex = parse(intent).groupBy { it.index }
        val positions = byIndex.mapNotNull { (index, states) ->
            val fileId = fileIds.getOrNull(index) ?: return@mapNotNull null
            val lastState = states.maxBy { it.timestamp }
            Position(
                fileId = fileId,
                position = lastState.position,
                duration = lastState.duration,
                updatedAt = lastState.timestamp,
            )
        }

        if (positions.isEmpty()) {
            Log.w(TAG, "no positions in $player playback result for $hash")
            return
        }

        /**
         * The broadcast stays pending until finish, which runs in finally even when saving throws.
         */
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                savePositions(hash, positions)
            } catch (e: Exception) {
                Log.e(TAG, "unable to save positions for $hash", e)
            } finally {
                result.finish()
            }
        }
    }

    /**
     * Each position is sent divided by 1000.0, so 90500 becomes 90.5; files are saved one at a
     * time.
     */
    private fun savePositions(hash: String, positions: List<Position>) {
        positions.forEach { position ->
            Api.setViewed(hash, position.fileId, position.position / 1000.0)
        }
    }
}
