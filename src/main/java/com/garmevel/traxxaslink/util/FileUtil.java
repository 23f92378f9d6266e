/*
 * Computes MD5 and SHA-256 digests of the file at a given path and returns them as lowercase hex
 * strings. Both methods read the file in 8192-byte chunks, so memory use does not grow with file
 * size. Both return null if the algorithm is unavailable or if opening or reading the file fails.
 */
package com.garmevel.traxxaslink.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil {

    /**
     * The result is 32 hex characters.
     */
    public static String calculateMD5(String file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[8192];
            int read;
            // read returns -1 only at end of file; only the bytes read into each chunk go to the
            // digest, since the last chunk is usually partial.
            while ((read = is.read(bytes)) != -1)
                digest.update(bytes, 0, read);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] digestBytes = digest.digest();

        StringBuilder sb = new StringBuilder(2 * digestBytes.length);
        // Masking with 0xff makes each byte non-negative so it prints as exactly two digits, e.g.
        // -1 as ff.
        for (byte b : digestBytes) sb.append(String.format("%02x", b & 0xff));

        return sb.toString();
    }

    /**
     * Same steps as calculateMD5 with SHA-256, giving 64 hex characters.
     */
    public static String calculateSHA256(String file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[8192];
            int read;
            while ((read = is.read(bytes)) != -1)
                digest.update(bytes, 0, read);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] digestBytes = digest.digest();

        StringBuilder sb = new StringBuilder(2 * digestBytes.length);
        for (byte b : digestBytes) sb.append(String.format("%02x", b & 0xff));

        return sb.toString();
    }

}
