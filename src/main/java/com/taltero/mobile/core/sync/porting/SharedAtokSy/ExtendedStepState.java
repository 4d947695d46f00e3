/*
 * Immutable holder for a step result: its SyncError together with the connection, a path and a
 * name, the same as StepState plus the name.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import license.SyncConnection;

final class ExtendedStepState {
  final SyncError error;
  final SyncConnection client;
  final String path;
  final String name;

  ExtendedStepState(SyncError syncError, SyncConnection syncConnection, String str, String str2) {
    this.error = syncError;
    this.client = syncConnection;
    this.path = str;
    this.name = str2;
  }
}
