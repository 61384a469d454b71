package com.lenovo.android.calendar.vcal.codec;

import com.lenovo.android.calendar.vcal.Logger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

import java.io.UnsupportedEncodingException;

/** Decodes QUOTED-PRINTABLE vCalendar values; soft line breaks ("=" before a line end) are dropped. */
public final class QuotedPrintableDecoder {

    /**
     * @return the decoded text in the given charset, or the source string if it is not valid
     *         quoted-printable or the charset is unknown
     */
    public static String decodeQuotedPrintable(String src, String charset) {
        try {
            byte[] bytes = QuotedPrintableCodec.decodeQuotedPrintable(src.getBytes("US-ASCII"));
            return new String(bytes, charset == null ? "UTF-8" : charset);
        } catch (DecoderException e) {
            Logger.error("QuotedPrintableDecoder", "decode failed: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Logger.error("QuotedPrintableDecoder", "unknown charset " + charset);
        }
        return src;
    }
}
