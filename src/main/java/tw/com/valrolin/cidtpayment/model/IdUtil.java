package tw.com.valrolin.cidtpayment.model;

/**
 * Guesses the id type ("1" to "4", the idTypes_id values) from the shape of an id number.
 */
public class IdUtil {

   /**
    * "1" chart number (8 characters), "2" national ID (a letter, 1 or 2, then 8 digits), "3"
    * resident certificate (two letters, or a letter then A-D, 8 or 9, then 8 digits), "4"
    * passport for anything else.
    */
   public static String getIdType(String idNumber) {
      // Upper-casing lets "a123456789" match as type "2". A null idNumber throws
      // NullPointerException.
      String id = idNumber.toUpperCase();
      // Length 8 is tested first. Both patterns need 10 characters, so they never see an
      // 8-character id.
      if (id.length() == 8) {
         return "1";
      } else if (id.matches("[A-Z][12][0-9]{8}")) {
         return "2";
      } else if (id.matches("[A-Z][A-D89][0-9]{8}|[A-Z]{2}[0-9]{8}")) {
         return "3";
      }
      return "4";
   }
}
