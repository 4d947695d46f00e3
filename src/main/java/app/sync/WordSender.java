/*
 * Reports one registered word to a remote upload service by encoding the word, its reading and a
 * style into a query string and issuing a single GET request. An encoding failure makes buildQuery
 * return an empty string, which sendRegisterWord treats as failure before opening any connection.
 * The send returns true only for an HTTP 200 response; network and TLS errors are logged and yield
 * false, and any opened connection is disconnected.
 */
package app.sync;

import com.taltero.mobile.core.common.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.SSLException;

public abstract class WordSender {
  private static final String SEND_LOG_TAG = "WORDSENDLOG";
  private static final int HTTP_OK = 200;
  private static final String WORD_UPLOAD_URL = "https://dictionary-service.example/upload/";
  private static final String STYLE_KEY = "style=";
  private static final String READING_KEY = "read=";
  private static final String WORD_KEY = "word=";

  private static String buildQuery(String reading, String word, String style) {
    StringBuilder query = new StringBuilder();
    try {
      query.append("?");
      query.append(WORD_KEY);
      // URLEncoder applies form encoding, so a space becomes '+' and non-ASCII text becomes
      // percent-escaped UTF-8 bytes.
      query.append(URLEncoder.encode(word, "UTF-8"));
      query.append("&");
      query.append(READING_KEY);
      query.append(URLEncoder.encode(reading, "UTF-8"));
      query.append("&");
      query.append(STYLE_KEY);
      query.append(URLEncoder.encode(style, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Discards the partial query so the caller sees the empty string as the failure signal.
      query = new StringBuilder("");
      Logger.logInfo(SEND_LOG_TAG, "Failed to encode");
    }
    return query.toString();
  }

  public static boolean sendRegisterWord(String reading, String word, String style) {
    boolean result = false;
    String query = buildQuery(reading, word, style);

    if (query.length() == 0) {
      return false;
    }

    String url = WORD_UPLOAD_URL + query;
    HttpURLConnection http = null;
    try {
      http = (HttpURLConnection)new URL(url).openConnection();
      // Connecting and reading each wait up to 5000 ms before an exception ends the attempt.
      http.setConnectTimeout(5000);
      http.setReadTimeout(5000);
      http.setRequestMethod("GET");
      http.setUseCaches(false);
      http.setRequestProperty("User-Agent", "ATOKAndroid01");
      http.connect();

      if (http.getResponseCode() == HTTP_OK) {
        result = true;
      }
    } catch (SSLException e) {
      Logger.logErrorWithCause(SEND_LOG_TAG, "SendRegisterWord()\n", e);
    } catch (IOException e) {
      Logger.logErrorWithCause(SEND_LOG_TAG, "SendRegisterWord()\n", e);
    } finally {
      if (http != null) {
        http.disconnect();
      }
    }

    return result;
  }
}
