/*
 * Immutable holder for a step result: its SyncError, the connection and a path, the same as
 * ExtendedStepState without the name.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import license.SyncConnection;

final class StepState {
  final SyncError error;
  final SyncConnection client;
  final String path;

  StepState(SyncError syncError, SyncConnection syncConnection, String str) {
    this.error = syncError;
    this.client = syncConnection;
    this.path = str;
  }
}
