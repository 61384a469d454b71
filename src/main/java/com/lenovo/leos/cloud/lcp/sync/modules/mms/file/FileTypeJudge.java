/*
 * Guesses a file's type from its first 28 bytes rather than from its name. readFileHeader reads
 * those bytes, toHexString turns them into a hex string, and judgeFileType uppercases that string
 * and returns the first FileType constant whose signature is a prefix of it. getMimeType builds a
 * MIME string from the first letter of the matched constant's name. Every method is static and no
 * state is shared between calls.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.file;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * <h2>File type judge</h2> The judge is based on file header.<br/>
 * Different file headers corresponding to different file type.<br/>
 * for example:
 * <ul>
 * <li>For JPEG: the header size is 3, its signature is 0xFF,0xD8,0xFF.</li>
 * </ul>
 */
public final class FileTypeJudge {

    /**
     * Constants are tried in declaration order, so an earlier signature that is a prefix of a
     * later one would win. Signatures are compared as hex strings, so V3GPP's odd-length value
     * matches on a half byte.
     */
    public static enum FileType {
        AOGG("4F676753"),
        IJPEG("FFD8FF"),
        IPNG("89504E47"),
        IGIF("47494638"),
        ITIFF("49492A00"),
        IBMP("424D"),
        IDWG("41433130"),
        IPSD("38425053"),
        TRTF("7B5C727466"),
        AXML("3C3F786D6C"),
        THTML("68746D6C3E"),
        MEML("44656C69766572792D646174653A"),
        TDBX("CFAD12FEC5FD746F"),
        TPST("2142444E"),
        AXLS_DOC("D0CF11E0"),
        AMDB("5374616E64617264204A"),
        AWPD("FF575043"),
        AEPS("252150532D41646F6265"),
        APDF("255044462D312E"),
        AQDF("AC9EBD8F"),
        APWL("E3828596"),
        AZIP("504B0304"),
        ARAR("52617221"),
        UWAV("57415645"),
        UAVI("41564920"),
        URAM("2E7261FD"),
        V3GPP("000000186674797"),
        VRM("2E524D46"),
        UMPG("000001BA"),
        VMOV("6D6F6F76"),
        VASF("3026B2758E66CF11"),
        UAMR("2321414D520A"),

        XVCARD("424547494E3A"),

        UMID("4D546864"),

        ;

        private FileType(String value) {
            this.signature = value;
        }

        private String signature = "";

        public String getSignature() {
            return signature;
        }

        /**
         * The first letter of the name picks the top-level type and the rest becomes the subtype,
         * all lowercased: IJPEG gives "image/jpeg", AXLS_DOC gives "application/xls_doc", XVCARD
         * gives "text/x-vcard". Names starting with other letters, such as TRTF, come back as the
         * bare lowercased name "trtf".
         */
        public String getMimeType() {
            String name = name();
            if (name.startsWith("A")) {
                name = "application/" + name.substring(1);
            } else if (name.startsWith("I")) {
                name = "image/" + name.substring(1);
            } else if (name.startsWith("V")) {
                name = "video/" + name.substring(1);
            } else if (name.startsWith("U")) {
                name = "audio/" + name.substring(1);
            } else if (name.startsWith("XVCARD")) {
                name = "text/x-vCard";
            }
            return name.toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * @param bytes the file header bytes
     * @return the hex string of file header
     */
    private static String toHexString(byte[] bytes) {
        // Returns null only for a null or zero-length array.
        String hexString = null;
        if (bytes != null && bytes.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking makes the byte unsigned before formatting, and the zero pad keeps two
                // digits per byte: 0x0A becomes "0a" and 0xFF becomes "ff", both lowercase.
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            hexString = stringBuilder.toString();
        }
        return hexString;
    }

    /**
     * @param filePath file path
     * @return the hex string of file header
     * @throws IOException when I/O failure exception
     */
    private static String readFileHeader(String filePath) throws IOException {
        final int headerSize = 28;
        // The array is always 28 bytes long, so the hex string is always 56 characters.
        byte[] header = new byte[headerSize];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            int size  = inputStream.read(header);
            // A short read, including an empty file, only logs a warning. The unread tail stays
            // zero and is still encoded as "00" pairs.
            if (size < headerSize) {
                Log.w("FileTypeJudge", "WARNING: the header size is too small!");
            }
        } finally {
            // The stream is closed even when opening or reading throws, and that IOException still
            // reaches the caller.
            IoUtil.closeQuietly(new Closeable[]{inputStream});
        }
        return toHexString(header);
    }

    /**
     * @param filePath the file path
     * @return the file type
     * @throws IOException when I/O failure exception
     */
    public static FileType judgeFileType(String filePath) throws IOException {
        String fileHead = readFileHeader(filePath);
        if (fileHead == null || fileHead.length() == 0) {
            return null;
        }
        // toHexString emits lowercase digits while the signatures are uppercase, so the comparison
        // needs this step.
        fileHead = fileHead.toUpperCase(Locale.ENGLISH);
        FileType[] fileTypes = FileType.values();
        for (FileType type : fileTypes) {
            if (fileHead.startsWith(type.getSignature())) {
                return type;
            }
        }
        // Null means no signature matched the header.
        return null;
    }

}
