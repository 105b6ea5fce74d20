// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.util;

/**
 * Hex, binary and ASCII conversions for tag IDs and memory data. Nothing here throws:
 * characters that are not hex digits are skipped, and slices are clipped to the array.
 */
public final class Converters {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Converters() {
    }

    /** "E2 00 34", "e20034" or "E200 34" -> bytes. An odd last digit is the high nibble of the last byte. */
    public static byte[] fromHexString(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        StringBuilder digits = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            if (Character.digit(hex.charAt(i), 16) >= 0) {
                digits.append(hex.charAt(i));
            }
        }
        if (digits.length() % 2 == 1) {
            digits.append('0');
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(digits.charAt(2 * i), 16);
            int lo = Character.digit(digits.charAt(2 * i + 1), 16);
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /** Bytes as uppercase hex pairs joined by sep: "E2 00 34" (sep " ") or "E20034" (sep ""). */
    public static String toHexString(byte[] bytes, String sep) {
        return toHexString(bytes, 0, bytes == null ? 0 : bytes.length, sep, false);
    }

    /** As above; words = true joins two bytes into one group: "E200 3412". */
    public static String toHexString(byte[] bytes, String sep, boolean words) {
        return toHexString(bytes, 0, bytes == null ? 0 : bytes.length, sep, words);
    }

    /** len bytes from off, as hex pairs joined by sep. */
    public static String toHexString(byte[] bytes, int off, int len, String sep) {
        return toHexString(bytes, off, len, sep, false);
    }

    /** len bytes from off; words = true groups them by two bytes. */
    public static String toHexString(byte[] bytes, int off, int len, String sep, boolean words) {
        if (bytes == null) {
            return "";
        }
        if (sep == null) {
            sep = "";
        }
        int start = Math.max(0, off);
        int end = Math.min(bytes.length, start + Math.max(0, len));
        int group = words ? 2 : 1;
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start && (i - start) % group == 0) {
                sb.append(sep);
            }
            sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
        }
        return sb.toString();
    }

    /** A small int as uppercase hex, at least two digits: 192 -> "C0", 3 -> "03". */
    public static String toHexString(int value) {
        return String.format("%02X", value);
    }

    /**
     * The canonical tag ID form, the one the reader sends: whitespace removed, uppercase,
     * groups of four digits separated by single spaces ("E200 3412 0123 4567 89AB CDEF").
     * Idempotent; null gives "".
     */
    public static String reformatTagID(String tagID) {
        if (tagID == null) {
            return "";
        }
        StringBuilder compact = new StringBuilder(tagID.length());
        for (int i = 0; i < tagID.length(); i++) {
            char c = tagID.charAt(i);
            if (!Character.isWhitespace(c)) {
                compact.append(Character.toUpperCase(c));
            }
        }
        StringBuilder sb = new StringBuilder(compact.length() + compact.length() / 4);
        for (int i = 0; i < compact.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(compact.charAt(i));
        }
        return sb.toString();
    }

    /**
     * The first bits of the bytes as '0'/'1' characters, most significant bit first; padded with
     * '0' when the bytes are shorter. spaced = true puts a space between bytes.
     */
    public static String toBinaryString(byte[] bytes, int bits, boolean spaced) {
        StringBuilder sb = new StringBuilder(bits + bits / 8);
        for (int i = 0; i < bits; i++) {
            if (spaced && i > 0 && i % 8 == 0) {
                sb.append(' ');
            }
            int b = (bytes != null && i / 8 < bytes.length) ? bytes[i / 8] : 0;
            sb.append(((b >> (7 - i % 8)) & 1) == 1 ? '1' : '0');
        }
        return sb.toString();
    }

    /** Bytes as text for debug output: printable ASCII as is, anything else as '.'. */
    public static String toAsciiString(byte[] bytes) {
        return toAsciiString(bytes, 0, bytes == null ? 0 : bytes.length);
    }

    /** len bytes from off as text for debug output. */
    public static String toAsciiString(byte[] bytes, int off, int len) {
        if (bytes == null) {
            return "";
        }
        int start = Math.max(0, off);
        int end = Math.min(bytes.length, start + Math.max(0, len));
        StringBuilder sb = new StringBuilder(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            int c = bytes[i] & 0xFF;
            sb.append(c >= 32 && c < 127 ? (char) c : '.');
        }
        return sb.toString();
    }
}
