package com.lenovo.android.calendar.vcal.codec;

import com.lenovo.android.calendar.vcal.Logger;

/** Use to decode the text */
public final class TextDecoder {

    /** Decodes a text value with the given charset and encoding.
     * <P> For example, the value of
     * <br> AUTHOR;CHARSET=UTF-16;ENCODING=QUOTED-PRINTABLE:=74=79
     * <p> is decoded with the QUOTED-PRINTABLE encoding. BASE64 is not supported, the source string is returned unchanged.
     @param srcString which you want to decode
     @param charset of decode
     @param encoding which is used to decode text
     @return the decoded string, or the source string if the encoding is not supported
     */
	public static String decode(final String srcString,final String charset,final String encoding) {
		String text = srcString;
		// Matching is exact and case-sensitive; a null encoding throws here. Any other encoding
		// falls through and returns srcString unchanged.
		if(encoding.equals("QUOTED-PRINTABLE")){
			text = QuotedPrintableDecoder.decodeQuotedPrintable(srcString,charset);
		}
		
		// BASE64 is only logged; text still holds the source string, so the caller receives the
		// undecoded value.
		if(encoding.equals("BASE64")){
			Logger.error("Text", "decode: we do not support the BASE64 text decode");
		}
		
		return text;
	}
	
	/** Decodes a text value with the UTF-8 charset and the given encoding
     @param srcString which you want to decode
     @param encoding which is used to decode text
     @return the decoded string, or the source string if the encoding is not supported
     */
	public static String decodeUtf8(final String srcString,final String encoding) {
		return decode(srcString,"UTF-8",encoding);
	}
}
