/*
 * Turns Serializable objects into strings and back with Java serialization, writing each byte as
 * two letters. Null and empty values map to each other: serialize(null) gives an empty string and
 * deserialize of an empty string gives null.
 */
package tw.com.valrolin.cidtpayment.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectCodec {

   public static Object deserialize(String str) throws Exception {
      if (str == null || str.length() == 0)
         return null;
      try {
         ByteArrayInputStream bInStream = new ByteArrayInputStream(
               decodeHex(str));
         ObjectInputStream oInStream = new ObjectInputStream(bInStream);
         return oInStream.readObject();
      } catch (Exception e) {
         // Every failure is rethrown as a plain Exception carrying only the original message, so
         // the cause and its stack trace are not kept.
         throw new Exception("Deserialization error: " + e.getMessage());
      }
   }

   public static String serialize(Serializable o) throws Exception {
      if (o == null) {
         return "";
      }
      try {
         ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
         ObjectOutputStream oOutStream = new ObjectOutputStream(bOutStream);
         oOutStream.writeObject(o);
         oOutStream.close();
         return encodeHex(bOutStream.toByteArray());
      } catch (Exception e) {
         throw new Exception("Serialization error: " + e.getMessage());
      }
   }

   /**
    * Each byte becomes two letters from a to p, high nibble first; the mask drops sign extension,
    * so byte -1 gives pp and 0x3C gives dm.
    */
   public static String encodeHex(byte[] b) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < b.length; i++) {
         sb.append((char) ('a' + ((b[i] >> 4) & 0xf)));
         sb.append((char) ('a' + (b[i] & 0xf)));
      }
      return sb.toString();
   }

   public static byte[] decodeHex(String s) {
      // Input length must be even; an odd length reads past the end at charAt(i + 1).
      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < s.length(); i = i + 2) {
         b[i / 2] = (byte) (s.charAt(i) - 'a');
         b[i / 2] <<= 4;
         // Rebuilds the byte as the high nibble shifted left four plus the low nibble, so pp gives
         // -16 after the shift plus 15, the byte -1.
         b[i / 2] = (byte) (b[i / 2] + (s.charAt(i + 1) - 'a'));
      }
      return b;
   }

}
