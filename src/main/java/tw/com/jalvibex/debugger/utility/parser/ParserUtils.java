package tw.com.jalvibex.debugger.utility.parser;

/**
 * Hex text forms of raw GATT values.
 */
public class ParserUtils {

    /**
     * Bytes as upper-case hex pairs joined by '-', after "(0x) " when withPrefix is set. For
     * example, {0x01, 0x00} gives "(0x) 01-00" (or "01-00" without the prefix). Null or empty data
     * gives "".
     */
    public static String parse(final byte[] data, final boolean withPrefix) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder(withPrefix ? "(0x) " : "");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append('-');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Bytes as plain upper-case hex, e.g. {0x01, 0x00} gives "0100", the form
     * MyGattService.CharDes.hexToByteArray reads back. Null gives "".
     */
    public static String parse2(final byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
