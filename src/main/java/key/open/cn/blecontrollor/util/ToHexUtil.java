package key.open.cn.blecontrollor.util;

public class ToHexUtil {
    /**
     * Two upper-case hex digits per byte, no separators; null for null.
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
