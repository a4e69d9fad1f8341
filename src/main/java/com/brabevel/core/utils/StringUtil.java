package com.brabevel.core.utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers for POI search and type matching.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Drops whitespace, '-' and '_' and lower-cases the rest ("Self-Serve" gives "selfserve").
     * Returns "" for null.
     */
    public static String removeSpaceDashUnderScoreAndUncapitalize(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[\\s\\-_]", "").toLowerCase(Locale.ENGLISH);
    }

    /** Removes diacritics ("café" gives "cafe"). */
    public static String stripAccents(String text) {
        return StringUtils.stripAccents(text);
    }
}
