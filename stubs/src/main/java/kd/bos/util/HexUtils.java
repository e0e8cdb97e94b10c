// Stand-in for the host platform: hex text to bytes.
package kd.bos.util;

public class HexUtils {

    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
