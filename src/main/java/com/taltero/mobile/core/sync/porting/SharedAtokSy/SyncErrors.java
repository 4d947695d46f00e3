/*
 * Maps numeric sync status codes to message resources and to a flag that getFlaggedMessage checks,
 * and finds the largest node name in an area on the server. Codes are looked up linearly in a
 * fixed table of 23 entries, codes 1 to 23. Unknown codes fall back to the entry for code 1, whose
 * message id 0 turns into an empty string. The node helpers read the listing's status through
 * SyncError.of and return it with the name in a SyncResult.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;
import com.justsystems.atokmobile.pv.service.R;

import license.SyncConnection;
import net.ServerResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

abstract class SyncErrors {
  /**
   * Several codes share a message: 12 and 14, 16 and 17, 18 and 19, 20 and 23; the flag is true
   * for 4, 5, 12 to 15 and 21 to 23.
   */
  private static final ErrorEntry[] messages = new ErrorEntry[]{new ErrorEntry(1, false,
          0),
      new ErrorEntry(2, false,
          R.string.message_sync_http_error_network),
      new ErrorEntry(3, false,
          R.string.message_sync_http_error_ssl),
      new ErrorEntry(4, true,
          R.string.message_sync_http_error_auth),
      new ErrorEntry(5, true,
          R.string.message_sync_http_error_proxy_auth),
      new ErrorEntry(6, false,
          R.string.message_sync_http_error_server_internal),
      new ErrorEntry(7, false,
          R.string.message_sync_http_error_client_internal),
      new ErrorEntry(8, false,
          R.string.message_sync_http_error_timeout),
      new ErrorEntry(9, false,
          R.string.message_sync_http_error_storage_full),
      new ErrorEntry(10, false,
          R.string.message_sync_http_error_data_corrupt),
      new ErrorEntry(11, false,
          R.string.message_sync_http_error_invalid_argument),
      new ErrorEntry(12, true,
          R.string.message_sync_http_error_session_token_invalid),
      new ErrorEntry(13, true,
          R.string.message_sync_http_error_session_token_expired),
      new ErrorEntry(14, true,
          R.string.message_sync_http_error_session_token_invalid),
      new ErrorEntry(15, true,
          R.string.message_sync_http_error_terminal_invalid),
      new ErrorEntry(16, false,
          R.string.message_sync_http_error_locking),
      new ErrorEntry(17, false,
          R.string.message_sync_http_error_locking),
      new ErrorEntry(18, false,
          R.string.message_sync_http_error_node_not_found),
      new ErrorEntry(19, false,
          R.string.message_sync_http_error_node_not_found),
      new ErrorEntry(20, false,
          R.string.message_sync_ap_server_data_corrupted),
      new ErrorEntry(21, true,
          R.string.message_sync_ap_unknown_data_format),
      new ErrorEntry(22, true,
          R.string.message_sync_idisk_storage_inconsistency),
      new ErrorEntry(23, true,
          R.string.message_sync_ap_server_data_corrupted)};

  private static class ErrorEntry {
    private final boolean authRequired;
    private final int code;
    private final int messageId;

    ErrorEntry(int err, boolean isAuthRequired, int msgId) {
      this.code = err;
      this.authRequired = isAuthRequired;
      this.messageId = msgId;
    }

    /**
     * Static accessors reading the entry's private fields; getMessage and getFlaggedMessage go
     * through these.
     */
    static int getCode(ErrorEntry errorEntry) {
      return errorEntry.code;
    }

    static int getMessageId(ErrorEntry errorEntry) {
      return errorEntry.messageId;
    }

    static boolean isAuthRequired(ErrorEntry errorEntry) {
      return errorEntry.authRequired;
    }
  }

  static String getMessage(int err) {
    // Example: 16 gives the locking message text, while 1 or an unknown code such as 99 gives ""
    // because of the zero id.
    int msgId = ErrorEntry.getMessageId(findEntry(err));
    return msgId != 0 ? BaseAtok.getContext().getString(msgId) : "";
  }

  static String getFlaggedMessage(int err) {
    ErrorEntry errorEntry = findEntry(err);

    // Example: 8 has a message but its flag is false, so this returns ""; 4 has the flag and
    // returns the auth message.
    int msgId = ErrorEntry.isAuthRequired(errorEntry) ? ErrorEntry.getMessageId(errorEntry) : 0;

    return msgId != 0 ? BaseAtok.getContext().getString(msgId) : "";
  }

  // Falls back to the first entry when the code is unknown.
  private static ErrorEntry findEntry(int err) {
    // Entries are tried in table order and the first equal code wins; each code appears once.
    for (ErrorEntry errorEntry : messages) {
      if (ErrorEntry.getCode(errorEntry) == err) {
        return errorEntry;
      }
    }
    return messages[0];
  }

  static SyncResult getMaxNode(SyncConnection syncConnection) {
    // Passes null as the area, so the listing is not limited to one named area.
    return findMaxNode(syncConnection, null);
  }

  /**
   * The value is the maximum by plain string order, or "" when listing fails, returns null or is
   * empty. Example: ["n1","n3","n2"] gives "n3", but ["n9","n10"] gives "n9". An empty area still
   * carries the successful status, so callers must check the value as well as the error.
   */
  static SyncResult findMaxNode(SyncConnection syncConnection, String str) {
    ServerResponse nodeList = syncConnection.listNodes(false, str);
    SyncError e = SyncError.of(((Integer) nodeList.code).intValue());
    if (e.isError()) {
      return new SyncResult(e, "");
    }

    List list = (List) nodeList.value;
    if (list == null || list.size() == 0) {
      return new SyncResult(e, "");
    }

    if (list.size() > 0) {
      return new SyncResult(e, (String) Collections.max(list, new Comparator<String>() {
        @Override
        public int compare(String s, String s1) {
          return s.compareTo(s1);
        }
      }));
    }
    return new SyncResult(e, "");
  }

  static boolean isAuthError(int err) {
    // Only code 4 counts; 5 and 12 to 15 share its flag in the table but are not auth errors here.
    return err == 4;
  }

  static boolean isDataFormatError(int err) {
    return err == 21;
  }

  static boolean isRetryableError(int err) {
    // Retryable codes are 6, 8 and 19, which the table maps to the server-internal, timeout and
    // node-not-found messages.
    return err == 6 || err == 8 || err == 19;
  }
}
