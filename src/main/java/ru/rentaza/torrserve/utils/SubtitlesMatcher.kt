package ru.rentaza.torrserve.utils

import java.io.File
import java.util.Locale
import java.util.MissingResourceException
import ru.rentaza.torrserve.server.models.torrent.FileStat

/**
 * Computed once on first use, uppercased to match isLanguage, skipping locales without a
 * three-letter code.
 */
internal val iso3LanguageCodes: Set<String> by lazy {
    Locale.getAvailableLocales()
            .mapNotNull { locale ->
                try {
                    locale.isO3Language.toUpperCase(Locale.ROOT)
                } catch (e: MissingResourceException) {
                    // No ISO-3 codes, ignore the locale
                    null
                }
            }
            .toSet()
}

object SubtitlesMatcher {

    /**
     * Used both to require a separator right after the video base name and to split trailing tags,
     * so "Movie-eng" and "Movie eng" behave like "Movie.eng".
     */
    private val delimiters = setOf('_', '.', ' ', '-')

    /**
     * Lowercased extensions of subtitle files; the video and other files with its base name stay out.
     */
    private val subtitleExtensions = setOf("srt", "vtt", "ass", "ssa", "sub")

    /**
     * Matches and parses subtitles from a list of files.
     *
     * @param base Base name of the media file. For this base name, subtitles will be found.
     * @param files Collection of files which will be checked for subs.
     * @param playLinkResolver Used to build links to subtitle files.
     *
     * @return Pair of matched subtitle files, and the rest of the files.
     */
    fun findSubtitles(
            base: String,
            files: List<FileStat>,
            playLinkResolver: (fileId: Int) -> String
    ): Pair<List<SubtitlesMediaItem>, List<FileStat>> {
        val (subs, others) = files.partition { file ->
            val fileName = file.path.substringAfterLast(File.separatorChar)
            val fileNameWithoutExt = fileName.substringBeforeLast('.')
            fileName.substringAfterLast('.', "").toLowerCase(Locale.ROOT) in subtitleExtensions &&
                    isSubtitleMatch(base, fileNameWithoutExt)
        }
        val subtitles = subs.map { subtitleFile -> parseSubtitleFile(subtitleFile, playLinkResolver) }
        return Pair(subtitles, others)
    }

    /**
     * Checks whether [subtitleBaseName] is a subtitle matching the given [videoBaseName].
     * Can be the same base and differ only by language tags and subtitle extension.
     *
     * @param videoBaseName Base name of the video file without extension.
     * @param subtitleBaseName Base name of the subtitle file without extension.
     *
     * @return Whether [subtitleBaseName] matches to [videoBaseName].
     */
    private fun isSubtitleMatch(videoBaseName: String, subtitleBaseName: String): Boolean {
        // A prefix alone is not enough. For base "Movie", "Movie2" is rejected, while "Movie.eng"
        // is accepted because the next character is a delimiter.
        if (!subtitleBaseName.startsWith(videoBaseName)) return false
        if (videoBaseName == subtitleBaseName) return true

        if (subtitleBaseName.length > videoBaseName.length) {
            val separatingChar = subtitleBaseName[videoBaseName.length]
            return separatingChar in delimiters
        }
        return false
    }

    /**
     * Parses the given [subtitleFile] to build a subtitles media item.
     *
     * @param subtitleFile Subtitle file stats, which corresponds to the actual subtitle file.
     * @param playLinkResolver Used to resolve URL to the given subtitle file.
     *
     * @return Media item which represents the given [subtitleFile].
     */
    private fun parseSubtitleFile(
            subtitleFile: FileStat,
            playLinkResolver: (fileId: Int) -> String
    ): SubtitlesMediaItem {
        val fileNameOfSubtitle = subtitleFile.path.substringAfterLast(File.separatorChar)
        // Empty when the name has no dot. Locale.ROOT keeps lowercasing independent of the device
        // locale.
        val subtitleExtension = fileNameOfSubtitle.substringAfterLast('.', "").toLowerCase(Locale.ROOT)
        val subtitleFileNameWithoutExt = fileNameOfSubtitle.substringBeforeLast('.')
        val (lang, name) = extractSubtitleTags(subtitleFileNameWithoutExt)

        val subtitlesUri = playLinkResolver(subtitleFile.id)
        val mimeType = Mime.subtitleMimeType(subtitleExtension)
        return SubtitlesMediaItem(subtitlesUri, mimeType, lang, name)
    }

    /**
     * Parses subtitles filename in order to extract name and language (if there's any).
     *
     * @param baseNameWithTags Subtitle file name without extension. Only the last two tags
     *      are considered. For example: "video.en.forced".
     *
     * @return Pair of subtitle language and name. Language may be null, name defaults to "Unknown".
     */
    private fun extractSubtitleTags(baseNameWithTags: String): Pair<String?, String> {
        var index = baseNameWithTags.length - 1
        val item = StringBuilder()
        val parts = mutableListOf<String>()

        // Scans backwards and stops once two tags are found, so "video.eng.forced" yields ["eng",
        // "forced"]. Runs of delimiters produce no empty tags.
        while (index >= 0 && parts.size < 2) {
            val ch = baseNameWithTags[index]
            if (ch in delimiters) {
                if (item.isNotEmpty()) {
                    parts.add(0, item.reverse().toString())
                    item.clear()
                }
            } else {
                item.append(ch)
            }
            index--
        }

        // Only non-empty when the scan reached the start of the name, e.g. "eng" alone yields one
        // tag.
        if (item.isNotEmpty()) parts.add(0, item.reverse().toString())

        val lang: String?
        val name: String?

        when (parts.size) {
            1 -> {
                if (isLanguage(parts[0])) {
                    lang = parts[0]
                    name = null
                } else {
                    lang = null
                    name = parts[0]
                }
            }
            2 -> {
                val part1 = parts[0]
                val part2 = parts[1]
                when {
                    isLanguage(part1) -> {
                        lang = part1
                        name = part2
                    }
                    isLanguage(part2) -> {
                        lang = part2
                        name = part1
                    }
                    else -> {
                        lang = null
                        name = part2
                    }
                }
            }
            else -> {
                // Reached for an empty name or one made only of delimiters.
                lang = null
                name = null
            }
        }

        return Pair(lang, name ?: "Unknown")
    }

    /**
     * Only three-letter tags count, so "en" becomes the name rather than the language.
     */
    private fun isLanguage(tag: String): Boolean =
            tag.length == 3 && tag.toUpperCase(Locale.ROOT) in iso3LanguageCodes
}
