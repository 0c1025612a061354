package jeus.servlet.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The engine's default locale to charset mapping, used by {@code ServletResponse.setLocale} when neither the
 * application (locale-encoding-mapping-list) nor the engine configuration maps the locale. A full locale
 * ({@code zh_TW}) is looked up first, then its language.
 */
public final class CharsetMap {

    private static final Map<String, String> MAP = new HashMap<String, String>();

    static {
        // Keys take the Locale.toString form: a language, or language_COUNTRY. Both "iw" and "he"
        // are listed because Java may report Hebrew under either code.
        String[][] table = {
                {"ar", "ISO-8859-6"}, {"be", "ISO-8859-5"}, {"bg", "ISO-8859-5"}, {"ca", "ISO-8859-1"},
                {"cs", "ISO-8859-2"}, {"da", "ISO-8859-1"}, {"de", "ISO-8859-1"}, {"el", "ISO-8859-7"},
                {"en", "ISO-8859-1"}, {"es", "ISO-8859-1"}, {"et", "ISO-8859-1"}, {"fi", "ISO-8859-1"},
                {"fr", "ISO-8859-1"}, {"hr", "ISO-8859-2"}, {"hu", "ISO-8859-2"}, {"is", "ISO-8859-1"},
                {"it", "ISO-8859-1"}, {"iw", "ISO-8859-8"}, {"he", "ISO-8859-8"}, {"ja", "Shift_JIS"},
                {"ko", "EUC-KR"}, {"lt", "ISO-8859-2"}, {"lv", "ISO-8859-2"}, {"mk", "ISO-8859-5"},
                {"nl", "ISO-8859-1"}, {"no", "ISO-8859-1"}, {"pl", "ISO-8859-2"}, {"pt", "ISO-8859-1"},
                {"ro", "ISO-8859-2"}, {"ru", "ISO-8859-5"}, {"sh", "ISO-8859-5"}, {"sk", "ISO-8859-2"},
                {"sl", "ISO-8859-2"}, {"sq", "ISO-8859-2"}, {"sr", "ISO-8859-5"}, {"sv", "ISO-8859-1"},
                {"th", "TIS-620"}, {"tr", "ISO-8859-9"}, {"uk", "ISO-8859-5"}, {"zh", "GB2312"},
                {"zh_TW", "Big5"}, {"zh_HK", "Big5"},
        };
        for (String[] pair : table) {
            MAP.put(pair[0], pair[1]);
        }
    }

    private CharsetMap() {
    }

    /**
     * Returns the charset for a locale, or {@code null} if the locale is not mapped.
     */
    public static String getCharset(Locale locale) {
        if (locale == null) {
            return null;
        }
        // A locale with a variant, such as zh_TW_x, misses here; it is then tried as zh_TW and
        // finally as zh. zh_CN falls back to zh and gets GB2312.
        String charset = MAP.get(locale.toString());
        if (charset == null && !locale.getCountry().isEmpty()) {
            charset = MAP.get(locale.getLanguage() + "_" + locale.getCountry());
        }
        if (charset == null) {
            charset = MAP.get(locale.getLanguage());
        }
        return charset;
    }
}
