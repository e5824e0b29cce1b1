/*
 * Produces uppercase hexadecimal MD5 digests: hashWithSalt prepends a fixed salt to the text,
 * md5Hex digests the bytes, and toHex writes each digest byte as two lowercase hex digits before
 * hashWithSalt uppercases the whole string.
 */
package tw.com.valrolin.cidtpayment.a;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class Md5Hasher {

    public static String hashWithSalt(String plainText) {

        plainText = "YOUR_HASH_SALT" + plainText;
        // getBytes uses the platform default charset, so non-ASCII text hashes according to that
        // charset.
        return md5Hex(plainText.getBytes()).toUpperCase();
    }

    public static String md5Hex(byte[] source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(source);
            byte[] result = md.digest();
            return toHex(result, "");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes, String spliter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Pads single-digit bytes, for example 0x0A gives "a" and becomes "0a"; masking with
            // 0xFF turns byte -1 into 255, giving "ff".
            if (Integer.toHexString(0xFF & b).length() == 1) {
                sb.append("0").append(Integer.toHexString(0xFF & b))
                        .append(spliter);

            } else {
                sb.append(Integer.toHexString(0xFF & b)).append(spliter);
            }
        }
        return sb.toString();
    }
}
