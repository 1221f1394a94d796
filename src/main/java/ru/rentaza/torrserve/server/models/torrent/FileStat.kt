/*
 * Pairs a torrent file's numeric id with its path inside the torrent.
 */
package ru.rentaza.torrserve.server.models.torrent

data class FileStat(
    val id: Int,
    val path: String,
)
