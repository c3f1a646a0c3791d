package belmevel.android;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 of a file, sent with each upload so the server can check what it received.
 */
public class MD5tools {

    /**
     * Returns the lowercase hex MD5 of the file, 32 characters, or "" when it can't be read.
     */
    public String runMD5tool(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Signum 1 keeps the value non-negative, and %032x pads leading zero digits back to 32
            // characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            errorlog.writelog("runMD5tool---" + e);
            // An empty result means the file could not be read or hashed.
            return "";
        }
    }
}
