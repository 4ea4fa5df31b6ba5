/*
 * Resolves the JVM default charset and, once at class load, the Shift_JIS charset.
 * SHIFT_JIS_CHARSET is left null when the runtime does not support it.
 */
package app.bitarray;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public abstract class Charsets2 {

    public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

    public static final Charset SHIFT_JIS_CHARSET;

    // 探测可用的字符集
    static {
        Charset eucJp = null;
        Charset sjis = null;
        // Each lookup sits in its own try, so an unsupported name only leaves that one result
        // unset and the class still initializes.
        try {
            sjis = Charset.forName("SJIS");
        } catch (UnsupportedCharsetException e) {
        }
        SHIFT_JIS_CHARSET = sjis;
        try {
            Charset.forName("GB2312");
        } catch (UnsupportedCharsetException e) {
        }
        try {
            eucJp = Charset.forName("EUC_JP");
        } catch (UnsupportedCharsetException e) {
        }
        Charset shiftJis = SHIFT_JIS_CHARSET;
        if ((shiftJis == null || !shiftJis.equals(DEFAULT_CHARSET)) && eucJp != null) {
            eucJp.equals(DEFAULT_CHARSET);
        }
    }
}
