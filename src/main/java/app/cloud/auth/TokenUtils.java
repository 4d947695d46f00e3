/*
 * Static helpers for the cloud login code. They cover a table-driven Base64 decoder, HMAC-SHA1 and
 * hex encoding for request signatures, regex extraction from header lines, microsecond and
 * HTTP-date parsing, JSON string lookup, and host names, user agent and localized error text
 * chosen by result code. matchGroups and getJsonString return a ServerResponse whose code is a
 * Boolean found flag and whose value is the extracted string, empty when nothing was found. No
 * state is kept apart from the constant alphabet array.
 */
package app.cloud.auth;

import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;

import net.ServerResponse;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import trial.TrialPeriod;

public abstract class TokenUtils {
   /**
    * Each byte's position in this array is the 6-bit value it decodes to; decodeBase64 inverts it
    * into a lookup table.
    */
   private static final byte[] BASE64_ALPHABET = new byte[]{(byte)65, (byte)66, (byte)67, (byte)68, (byte)69, (byte)70, (byte)71, (byte)72, (byte)73, (byte)74, (byte)75, (byte)76, (byte)77, (byte)78, (byte)79, (byte)80, (byte)81, (byte)82, (byte)83, (byte)84, (byte)85, (byte)86, (byte)87, (byte)88, (byte)89, (byte)90, (byte)97, (byte)98, (byte)99, (byte)100, (byte)101, (byte)102, (byte)103, (byte)104, (byte)105, (byte)106, (byte)107, (byte)108, (byte)109, (byte)110, (byte)111, (byte)112, (byte)113, (byte)114, (byte)115, (byte)116, (byte)117, (byte)118, (byte)119, (byte)120, (byte)121, (byte)122, (byte)48, (byte)49, (byte)50, (byte)51, (byte)52, (byte)53, (byte)54, (byte)55, (byte)56, (byte)57, (byte)43, (byte)47, (byte)61};

   // Decodes Base64 text given as bytes; decoding stops at the first '=' character
   public static String decodeBase64(byte[] encoded) {
      int length = encoded.length;
      String decoded;
      if(length == 0) {
         decoded = "";
      } else {
         // The reverse table is indexed by byte value, and bytes absent from the alphabet keep the
         // entry 0.
         byte[] table = new byte[128];
         int index = 0;
         int value = 0;

         while(true) {
            byte[] alphabet = BASE64_ALPHABET;
            if(index >= alphabet.length) {
               break;
            }

            byte symbol = BASE64_ALPHABET[index];
            // Masking with 63 keeps entries within 6 bits, so the final array entry, at position
            // 64, stores 0.
            table[symbol] = (byte)(value & 63);
            ++index;
            ++value;
         }

         byte[] quad = new byte[4];
         // n input symbols never yield more than n bytes, so a buffer the size of the input cannot
         // overflow.
         byte[] output = new byte[length];
         int position = 0;
         int outputLength = 0;

         // Decoding stops at the first '=' or at the end of the array, whichever comes first.
         while(position < length && encoded[position] != 61) {
            int filled = 0;

            // Gathers up to four symbols, stopping early at the end of input or at the terminator,
            // so the last group may be shorter.
            while(filled < 4 && position < length) {
               byte current = encoded[position];
               if(current == 61) {
                  break;
               }

               quad[filled] = table[current];
               ++filled;
               ++position;
            }

            // A group of k symbols yields k-1 bytes: four give three, three give two, two give
            // one. Byte i combines symbol i shifted left by 2, 4 or 6 with symbol i+1 shifted
            // right by 4, 2 or 0; for i = 0 that is high<<2 | low>>4, and the cast drops bits
            // above eight.
            for(int i = 0; i < filled - 1; ++i) {
               byte high = quad[i];
               byte low = quad[i + 1];
               output[outputLength] = (byte)(high << (i << 1) + 2 | low >> (2 - i << 1));
               ++outputLength;
            }
         }

         // The whole buffer is decoded with the platform default charset, then cut to outputLength
         // characters.
         String raw = new String(output);
         decoded = raw.substring(0, outputLength);
      }

      return decoded;
   }

   /**
    * Creates a new Mac on every call, so nothing is shared between callers; it returns the 20-byte
    * HMAC-SHA1 of data under key.
    */
   public static byte[] hmacSha1(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException {
      Mac mac = Mac.getInstance("HmacSHA1");
      SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA1");
      mac.init(keySpec);
      return mac.doFinal(data);
   }

   // True when the string is not empty and every character is a single UTF-8 byte
   public static boolean isAsciiOnly(String text) {
      // Compares the character count with the UTF-8 byte count: any character above U+007F takes
      // two or more bytes and makes them differ. An empty string and an unavailable UTF-8 charset
      // both return false; loginBySerial relies on the empty case to reject blank credentials.
      boolean ascii = false;

      boolean result;
      finish: {
         matched: {
            byte[] bytes;
            int byteCount;
            try {
               int charCount = text.length();
               bytes = text.getBytes("UTF-8");
               byteCount = bytes.length;
               if(charCount == byteCount) {
                  if(charCount != 0) {
                     break matched;
                  }
                  break finish;
               }
            } catch (UnsupportedEncodingException e) {
               break finish;
            }

            result = ascii;
            return result;
         }

         ascii = true;
      }

      result = ascii;
      return result;
   }

   // Returns whether a line matched and the first group of the first matching line
   public static ServerResponse matchGroups(ArrayList lines, Pattern pattern) {
      boolean found = false;
      StringBuilder group = new StringBuilder();
      Iterator iterator = lines.iterator();

      while(true) {
         if(!iterator.hasNext()) {
            break;
         }

         Matcher matcher = pattern.matcher((String)iterator.next());
         if(matcher.matches()) {
            boolean matched = true;
            String value = matcher.group(1);
            group.append(value);
            found = matched;
            break;
         }
      }

      Boolean foundValue = Boolean.valueOf(found);
      String groupText = group.toString();
      return new ServerResponse(foundValue, groupText);
   }

   public static String getApiHost() {
      return "service.cloud-ime.example";
   }

   public static String getWebdicHost() {
      return "webdic.cloud-ime.example";
   }

   public static String getBlankHost() {
      return "";
   }

   public static long parseHttpDate(String text) {
      long time = 0L;
      // Flag 2 makes the match case-insensitive. The text must have a two-digit day and the
      // literal GMT zone; anything that fails the regex or the later parse returns 0.
      Matcher matcher = Pattern.compile("^(Mon|Tue|Wed|Thu|Fri|Sat|Sun),\\s(\\d{2})\\s(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s(\\d{4})\\s(\\d{2}):(\\d{2}):(\\d{2})\\sGMT$", 2).matcher(text);
      if(matcher.matches()) {
         // Locale.US keeps day and month names in English regardless of the device locale.
         SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);

         try {
            time = format.parse(text).getTime();
         } catch (ParseException e) {
            ;
         }
      }

      return time;
   }

   // Drops the last six digits, turning microseconds into seconds
   public static long parseTrailingTimestamp(String micros) {
      // Example: a 16-digit value such as 1234567890123456 keeps its first 10 digits and returns
      // 1234567890. Six digits or fewer, including an empty value, return 0.
      int length = micros.length();
      long seconds;
      if(length <= 6) {
         seconds = 0L;
      } else {
         seconds = Long.parseLong(micros.substring(0, length - 6), 10);
      }

      return seconds;
   }

   /**
    * Turns a result code from HttpRequestHelper or TokenClient into a localized message, with 0
    * giving an empty string. Codes 8 through 12 share the account-error text, so 11 and 12 read
    * the same to the user.
    */
   public static String getActivateErrorMessage(Context context, int code) {
      String message;
      switch(code) {
      case 0:
         message = "";
         break;
      case 1:
         message = context.getString(R.string.cloud_activate_message_error_network_network);
         break;
      case 2:
         message = context.getString(R.string.cloud_activate_message_error_network_proxy_auth);
         break;
      case 3:
      case 4:
      case 6:
         message = context.getString(R.string.cloud_activate_message_error_network_unknown);
         break;
      case 5:
         message = context.getString(R.string.cloud_activate_message_error_network_maintenance);
         break;
      case 7:
         message = context.getString(R.string.cloud_activate_message_error_network_timeout);
         break;
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
         message = context.getString(R.string.cloud_activate_message_error_account_error);
         break;
      case 13:
         message = context.getString(R.string.cloud_activate_message_error_token_expired);
         break;
      default:
         message = context.getString(R.string.cloud_activate_message_error_unknown);
      }

      return message;
   }

   public static String getUserAgent(Context context) {
      String userAgent;
      // The trial state adds a suffix to the agent string.
      if(TrialPeriod.isUsingTrial(context)) {
         userAgent = "ATOKAndroid02/FRTRY";
      } else {
         userAgent = "ATOKAndroid02";
      }

      return userAgent;
   }

   public static String getDrtHost() {
      return "webdrt.cloud-ime.example";
   }

   /**
    * Returns false with an empty value for an empty string, for text that is not a JSON object,
    * and for a missing key. Checking the length first keeps the empty case away from the parser.
    */
   public static ServerResponse getJsonString(String json, String key) {
      String value = "";
      boolean found;
      if(json.length() == 0) {
         found = false;
      } else {
         boolean parsed;
         parse: {
            try {
               JSONObject object = new JSONObject(json);
               value = object.getString(key);
            } catch (JSONException e) {
               parsed = false;
               break parse;
            }

            parsed = true;
         }

         found = parsed;
      }

      Boolean foundValue = Boolean.valueOf(found);
      return new ServerResponse(foundValue, value);
   }

   /**
    * Each byte becomes exactly two lowercase hex digits, because %x treats a negative byte as
    * unsigned: -1 gives ff, not a minus sign. A 20-byte HMAC therefore gives 40 characters.
    */
   public static String toHex(byte[] bytes) {
      StringBuffer buffer = new StringBuffer();
      int length = bytes.length;

      for(int i = 0; i < length; ++i) {
         String hex = String.format("%02x", new Object[]{Byte.valueOf(bytes[i])});
         buffer.append(hex);
      }

      return buffer.toString();
   }
}
