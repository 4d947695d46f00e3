/*
 * Logs a user in against a token service through one ApiRequest client, either with a serial
 * number or with a token. A successful reply becomes a LicenseTime carrying the returned token,
 * the user and the server time in seconds. Each login sets Basic credentials, disables redirects
 * and goes through HttpRequestHelper.execute, which supplies the result code. The signed token
 * login makes two requests in order: it fetches the server clock, signs the user name plus the
 * clock value with HMAC-SHA1, then calls the shared token login. Failures come back as a
 * ServerResponse with the code and a null value.
 */
package app.cloud.auth;

import android.text.TextUtils;
import android.util.Base64;

import http.ApiRequest;
import http.Response;
import net.ServerResponse;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import trial.AesDecryptor;

public final class TokenClient {
   private ApiRequest client;

   public TokenClient(ApiRequest client) {
      this.client = client;
   }

   /**
    * Base64 flag 2 (NO_WRAP) keeps the encoded user:password on one line; the text is turned into
    * bytes with the platform default charset.
    */
   private String buildAuthHeader(String user, String password) {
      StringBuilder header = new StringBuilder();
      String encoded = Base64.encodeToString((user + ":" + password).getBytes(), 2);
      header.append("Authorization: Basic ").append(encoded);
      return header.toString();
   }

   // Reads the server time in seconds from the X-Server-MicroSec header, or 0 if it is missing
   private long parseServerTime(ArrayList headers) {
      // Flag 2 makes the match case-insensitive, and the header must fill the whole line. A value
      // such as t=12345678 yields 12 seconds, while six digits or fewer yield 0, which the callers
      // treat as an error.
      Pattern pattern = Pattern.compile("^X-Server-MicroSec: t=(\\d*)$", 2);
      ServerResponse match = TokenUtils.matchGroups(headers, pattern);
      long seconds;
      if((boolean)match.code) {
         seconds = TokenUtils.parseTrailingTimestamp((String)match.value);
      } else {
         seconds = 0L;
      }

      return seconds;
   }

   /**
    * The signature and timestamp are appended only when the signature is non-empty and the
    * timestamp is positive. Otherwise the plain token path is used, which is how login (null, -1)
    * and a failed signature both end up unsigned. Request kind 2 makes a 401 report code 13.
    */
   private ServerResponse loginInternal(String user, String token, String signature, long timestamp) {
      this.client.setCredentials(user, token);
      this.client.setAllowRedirect(false);
      ArrayList headers = new ArrayList();
      headers.add(this.buildAuthHeader(user, token));
      StringBuilder basePathBuilder = new StringBuilder();
      // Query values are appended as given, without URL encoding.
      basePathBuilder.append("/token/login?token=").append(token).append("&days=").append((int)28);
      String basePath = basePathBuilder.toString();
      String path;
      if(!TextUtils.isEmpty(signature) && timestamp > 0L) {
         StringBuilder signedPathBuilder = new StringBuilder();
         signedPathBuilder.append(basePath).append("&sign=").append(signature).append("&timestamp=");
         StringBuilder signedPath = signedPathBuilder.append(timestamp);
         path = signedPath.toString();
      } else {
         path = basePath;
      }

      ServerResponse result = HttpRequestHelper.execute(this.client, headers, "", path, 1, 2);
      int status = ((Integer)result.code).intValue();
      ServerResponse outcome;
      // A non-zero code from execute passes through unchanged, with no payload.
      if(status != 0) {
         outcome = new ServerResponse(result.code, (Object)null);
      } else {
         long serverTime = this.parseServerTime(((Response)result.value).headers());
         // A reply without a usable server time, or whose JSON body lacks a string token, is
         // reported as 4 even though the HTTP exchange succeeded.
         if(serverTime == 0L) {
            outcome = new ServerResponse(Integer.valueOf(4), (Object)null);
         } else {
            ServerResponse tokenResult = TokenUtils.getJsonString(((Response)result.value).body(), "token");
            if(!((Boolean)tokenResult.code).booleanValue()) {
               outcome = new ServerResponse(Integer.valueOf(4), (Object)null);
            } else {
               LicenseTime license = new LicenseTime((String)tokenResult.value, user, serverTime, 172799L, false);
               outcome = new ServerResponse(Integer.valueOf(0), license);
            }
         }
      }

      return outcome;
   }

   /**
    * Rejects a user or password that is empty or not plain ASCII with code 11, before any request
    * is sent. Otherwise it repeats the token login steps with a serial query and request kind 1,
    * so a 401 here maps to 11 rather than 13.
    */
   public ServerResponse loginBySerial(String user, String password, String serial) {
      ServerResponse outcome;
      if(!TokenUtils.isAsciiOnly(user) || !TokenUtils.isAsciiOnly(password)) {
         outcome = new ServerResponse(Integer.valueOf(11), (Object)null);
      } else {
         this.client.setCredentials(user, password);
         this.client.setAllowRedirect(false);
         ArrayList headers = new ArrayList();
         String authHeader = this.buildAuthHeader(user, password);
         headers.add(authHeader);
         StringBuilder pathBuilder = new StringBuilder();
         pathBuilder.append("/token/login?serial=").append(serial).append("&days=").append((int)28);
         String path = pathBuilder.toString();
         ServerResponse result = HttpRequestHelper.execute(this.client, headers, "", path, 1, 1);
         int status = ((Integer)result.code).intValue();
         ServerResponse loginResult;
         if(status != 0) {
            loginResult = new ServerResponse(result.code, (Object)null);
         } else {
            long serverTime = this.parseServerTime(((Response)result.value).headers());
            if(serverTime == 0L) {
               loginResult = new ServerResponse(Integer.valueOf(4), (Object)null);
            } else {
               ServerResponse tokenResult = TokenUtils.getJsonString(((Response)result.value).body(), "token");
               if(!((Boolean)tokenResult.code).booleanValue()) {
                  loginResult = new ServerResponse(Integer.valueOf(4), (Object)null);
               } else {
                  LicenseTime license = new LicenseTime((String)tokenResult.value, user, serverTime, 172799L, false);
                  loginResult = new ServerResponse(Integer.valueOf(0), license);
               }
            }
         }

         outcome = loginResult;
      }

      return outcome;
   }

   /**
    * Uses request kind 0 and no headers; parseMicroSec then reads the clock from the
    * X-Server-MicroSec response header.
    */
   public ServerResponse fetchServerClock() {
      ArrayList headers = new ArrayList();
      return HttpRequestHelper.execute(this.client, headers, "", "/clock/", 1, 0);
   }

   /**
    * Unlike parseServerTime, this keeps the full microsecond value. It returns 0 when the clock
    * request failed, when no header line matched, or when the header had no digits. A value beyond
    * the long range makes parseLong throw NumberFormatException.
    */
   public long parseMicroSec(ServerResponse clockResult) {
      long micros;
      if(((Integer)clockResult.code).intValue() != 0) {
         micros = 0L;
      } else {
         Pattern pattern = Pattern.compile("^X-Server-MicroSec: t=(\\d*)$", 2);
         ArrayList headers = ((Response)clockResult.value).headers();
         ServerResponse match = TokenUtils.matchGroups(headers, pattern);
         String value = (String)match.value;
         // A missing or empty header yields 0 instead of failing to parse
         if(value.isEmpty()) {
            micros = 0L;
         } else {
            micros = Long.parseLong(value);
         }
      }

      return micros;
   }

   public ServerResponse login(String user, String token) {
      return this.loginInternal(user, token, (String)null, -1L);
   }

   /**
    * A failed clock fetch returns its code, and a zero clock value returns 4 without attempting
    * the login.
    */
   public ServerResponse loginSigned(String user, String token) {
      ServerResponse clockResult = this.fetchServerClock();
      ServerResponse outcome;
      if(((Integer)clockResult.code).intValue() != 0) {
         outcome = new ServerResponse(clockResult.code, (Object)null);
      } else {
         long micros = this.parseMicroSec(clockResult);
         if(micros == 0L) {
            outcome = new ServerResponse(Integer.valueOf(4), (Object)null);
         } else {
            StringBuilder messageBuilder = new StringBuilder();
            String microsText = Long.toString(micros);
            // The message is the user name followed directly by the decimal microseconds, so user
            // "abc" and 42 give "abc42".
            String message = messageBuilder.append(user).append(microsText).toString();

            // The signature is the hex HMAC-SHA1 of user and server time
            String signature;
            try {
               // If the key is rejected or HMAC-SHA1 is unavailable, the signature becomes empty
               // and loginInternal sends the unsigned path instead of failing.
               byte[] secret = AesDecryptor.decryptSecret();
               byte[] mac = TokenUtils.hmacSha1(secret, message.getBytes());
               signature = TokenUtils.toHex(mac);
            } catch (InvalidKeyException e) {
               e.printStackTrace();
               signature = "";
            } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
               signature = "";
            }

            // The timestamp sent is the raw microsecond value, not seconds.
            outcome = this.loginInternal(user, token, signature, micros);
         }
      }

      return outcome;
   }
}
