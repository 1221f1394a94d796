/*
 * Holds one matched subtitle's link, MIME type, optional three-letter language tag, and label,
 * which defaults to "Unknown".
 */
package ru.rentaza.torrserve.utils

data class SubtitlesMediaItem(
    val uri: String,
    val mimeType: String,
    val language: String?,
    val label: String
)
