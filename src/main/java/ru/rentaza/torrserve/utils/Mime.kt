/*
 * Matching is case-sensitive, so an extension like "SRT" that was not lowercased gets text/plain.
 */
package ru.rentaza.torrserve.utils

object Mime {

    /**
     * Mime type of a subtitle file by its lowercased extension; unknown ones are plain text.
     */
    fun subtitleMimeType(extension: String): String = when (extension) {
        "srt" -> "application/x-subrip"
        "vtt" -> "text/vtt"
        "ass", "ssa" -> "text/x-ssa"
        else -> "text/plain"
    }
}
