// Stand-in for the host platform: encrypted settings. Nothing is recognised as encrypted and
// nothing is decoded.
package kd.bos.encrypt;

public class Encrypters {

    public static boolean isEncrypted(String text) {
        return false;
    }

    public static String decode(String text) {
        return text;
    }
}
