@file:JvmName("SubtitlesMatcherKt")

package ru.rentaza.torrserve.utils

import java.util.Locale
import java.util.MissingResourceException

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
