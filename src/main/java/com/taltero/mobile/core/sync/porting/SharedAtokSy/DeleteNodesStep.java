/*
 * Prunes old nodes in one area (the constructor's string, such as "tango" or "mobile") so that
 * only the three largest names by string order remain. It lists the area, treats a failed or empty
 * listing as an error, returns success at once when there are three or fewer, and otherwise sorts
 * descending and deletes from the fourth entry on.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import license.SyncConnection;
import net.ServerResponse;
import syncctx.SyncContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class DeleteNodesStep implements SyncSequence.SyncCommand {
  private SyncConnection client;
  private String nodeName;

  DeleteNodesStep(SyncConnection syncConnection, String str) {
    this.client = syncConnection;
    this.nodeName = str;
  }

  @Override
  public SyncError execute(SyncContext context) {
    ServerResponse nodeList = this.client.listNodes(false, this.nodeName);
    if (((Integer) nodeList.code).intValue() != 1) {
      return SyncError.of(((Integer) nodeList.code).intValue());
    }

    // Unlike findMaxNode, an area with no nodes counts as error 7 here.
    if (nodeList.value == null || ((List) nodeList.value).size() == 0) {
      return SyncError.of(7);
    }

    List list = (List) nodeList.value;
    int i = 3;
    int size = list.size();
    // With exactly three nodes nothing is deleted; with five named a..e the sort gives e,d,c,b,a
    // and b and a are deleted.
    if (size <= i) {
      return SyncError.of(1);
    }

    // Newest first; everything after the first three is deleted.
    Collections.sort(list, new Comparator<String>() {
      @Override
      public int compare(String s, String s1) {
        return s1.compareTo(s);
      }
    });
    while (i < size) {
      // The first failed delete returns 7 at once; nodes already deleted in this loop stay
      // deleted.
      if (this.client.deleteNode(this.nodeName, (String) list.get(i)) != 1) {
        return SyncError.of(7);
      }
      i++;
    }
    return SyncError.of(1);
  }

  @Override
  public String getName() {
    return "delete nodes";
  }
}
