package it.fenletec.wmbus;

/**
 * Hex text of receiver data: two upper-case digits per byte.
 */
public final class HexUtils {

    private HexUtils() {
    }

    public static String bytesToHex(byte[] bytes) {
        return org.openmuc.jmbus.HexUtils.bytesToHex(bytes);
    }

    /**
     * "10 82 03" form: the bytes separated by single spaces.
     */
    public static String bytesToHexWithSpaces(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        return org.openmuc.jmbus.HexUtils.hexToBytes(hex);
    }
}
