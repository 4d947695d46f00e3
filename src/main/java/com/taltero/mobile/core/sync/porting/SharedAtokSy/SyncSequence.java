/*
 * Defines the step model of a sync run. SyncStepFactory builds SyncCommand steps around one
 * connection and one base SyncParams. Steps share data through ValueHolder slots: the download
 * step stores a temp file that the apply, chain and delete steps read later. SyncPlan runs its
 * main steps in order until the first failure and then always runs its final steps. waitFor is the
 * common loop that polls a BackgroundTask and turns its result code into a SyncError.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.common.Logger;
import syncctx.SyncContext;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import license.LicenseStatus;
import license.SyncConnection;
import progress.ProgressReporter;
import common.BackgroundTask;

/**
 * Base for sequences over one connection; the constructor always sets kind to 1.
 */
abstract class SyncSequence {
   final int kind;
   protected SyncConnection connection;

   /**
    * Every factory method returns a new step, so a plan can hold several steps that share the same
    * holder objects. Which holders are shared is decided by the caller that passes them in.
    */
   static final class SyncStepFactory {
      private final SyncConnection connection;
      private final int mode;
      /**
       * The base settings at stage 0. The apply and finish steps copy from this object and never
       * modify it, so every step built by one factory starts from the same values.
       */
      private final SyncParams settings;

      /**
       * unusedOption is not stored; the settings start at stage 0 with no file.
       */
      SyncStepFactory(SyncConnection connection, int mode, int unusedOption, int primaryOption, int secondaryOption) {
         this.connection = connection;
         this.mode = mode;
         this.settings = new SyncParams(1, "", primaryOption, secondaryOption, null, 0);
      }

      /**
       * Builds an UnlockNodeStep over the shared node-name holder and lock info.
       */
      SyncCommand checkLock(StringValue nodeName, StatusInfo nodeLock) {
         return new UnlockNodeStep(this.connection, nodeName, nodeLock);
      }

      CopyToMobileStep copyToMobile(StringValue holder) {
         return new CopyToMobileStep(this.connection, holder);
      }

      DeleteNodesStep deleteOldNodes(String pattern) {
         return new DeleteNodesStep(this.connection, pattern);
      }

      SyncCommand downloadDictionary(StringValue holder, ProgressHolder progress) {
         // reset() keeps the node name; only the progress holder is marked prepared.
         holder.reset();
         progress.markPrepared();
         return new DownloadStep(this.connection, holder, progress);
      }

      /**
       * Prepares the holders the same way as downloadDictionary but returns a DownloadCommand.
       */
      DownloadCommand downloadNode(StringValue holder, ProgressHolder progress) {
         holder.reset();
         progress.markPrepared();
         return new DownloadCommand(this.connection, holder, progress);
      }

      SyncCommand cleanup(ProgressHolder progress) {
         // ValueHolder.reset does nothing, so the file stored by the download step stays in place
         // for DeleteFileCommand to read.
         progress.reset();
         return new DeleteFileCommand(progress);
      }

      SyncCommand finish() {
         return new FinishCommand(this.settings);
      }

      SyncCommand fetchHeadNode(StringValue holder) {
         // Marks the node-name holder itself as prepared, unlike the download factories, which
         // mark the progress holder.
         holder.markPrepared();
         return new FetchHeadNodeStep(this.connection, holder);
      }

      LockNodeStep lockNode(StringValue nodeName, StatusInfo nodeLock) {
         return new LockNodeStep(this.connection, nodeName, nodeLock);
      }

      ChainCommand reflect(ProgressHolder progress, TempFilePaths files) {
         return new ChainCommand(progress, files);
      }

      SyncCommand start() {
         // The step applies this factory's mode to the connection when it runs.
         return new PreProcessCommand(this.connection, this.mode);
      }

      public SyncCommand applyDictionary(StringValue holder, ProgressHolder progress) {
         // As in cleanup, reset() leaves the downloaded file in place for ApplyDataCommand to
         // read.
         progress.reset();
         return new ApplyDataCommand(this.settings, holder, progress);
      }

      ReflectionCommand installDictionary(StringValue nodeName, File importFile) {
         return new ReflectionCommand(nodeName, importFile);
      }

      PrepareAdvancedStep prepareAdvanced() {
         return new PrepareAdvancedStep(this.connection, this.mode);
      }

      UploadDictionaryStep uploadDictionary(StringValue lockHolder, String importPath) {
         return new UploadDictionaryStep(this.connection, lockHolder, importPath);
      }
   }

   /**
    * Downloads the named node into a new temp file by waiting on a LicenseStatus task, then
    * publishes the file through the progress holder.
    */
   private static final class DownloadStep implements SyncCommand {
      private final SyncConnection connection;
      private final StringValue holder;
      private final ProgressHolder progress;

      private DownloadStep(SyncConnection connection, StringValue holder, ProgressHolder progress) {
         this.connection = connection;
         this.holder = holder;
         this.progress = progress;
      }

      @Override
      public String getName() {
         return "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9";
      }

      @Override
      public SyncError execute(SyncContext syncContext) {
         String specifiedName = (String)this.holder.get();
         String storedName = SyncPrefs.getLastNodeName();
         // Skips the download when data version is above 1 and the node name recorded by the last
         // apply equals the requested one; the quiet code 2 ends the plan without a failure
         // report.
         if (SyncPrefs.getDataVersion() > 1 && storedName.equals(specifiedName)) {
            Logger.logVerbose("DownloadCommand", "Already updated.\n Specified Name: " + specifiedName + "\n Last Name: " + storedName);
            return SyncError.createQuiet(2);
         }
         // Only a File path is returned here; the download task writes to that path.
         File tmpFile = SyncSequence.createTempFile("synctargetsvr");
         String filename = tmpFile.getAbsolutePath();
         // Passes no timeout and flags 3; createRetryable builds a plain task result, so only
         // result code 0 counts as success.
         SyncError err = SyncSequence.waitFor(new LicenseStatus(this.connection, filename, specifiedName), 0, 3);
         if (err.isSuccess()) {
            this.progress.set(tmpFile);
         } else {
            // On failure the temp file is removed so no partial download stays in the cache; on
            // success its path passes through the progress holder to the apply and delete steps.
            tmpFile.delete();
         }
         return err;
      }
   }

   /**
    * Deletes whatever file the progress holder contains when the step runs.
    */
   private static final class DeleteFileCommand implements SyncCommand {
      private final ProgressHolder progress;

      private DeleteFileCommand(ProgressHolder progress) {
         this.progress = progress;
      }

      @Override
      public String getName() {
         // The name embeds the holder's current value, so a failure report shows which file was
         // targeted.
         return "\u4f5c\u696d\u30d5\u30a1\u30a4\u30eb\u3092\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u5bfe\u8c61\u30d5\u30a1\u30a4\u30eb\uff1a" + this.progress.get();
      }

      @Override
      public SyncError execute(SyncContext syncContext) {
         File target = (File)this.progress.get();
         // With no file in the holder the step fails with code 3; the result of delete() itself is
         // ignored.
         if (target == null) {
            return SyncError.create(3);
         }
         target.delete();
         return SyncError.SUCCESS;
      }
   }

   /**
    * Starts the context's final task with a stage-5 copy of the settings and waits for it without
    * a timeout.
    */
   private static final class FinishCommand implements SyncCommand {
      private SyncParams settings;

      private FinishCommand(SyncParams settings) {
         this.settings = settings;
      }

      @Override
      public String getName() {
         return "\u30c7\u30fc\u30bf\u306e\u7d42\u4e86\u51e6\u7406";
      }

      @Override
      public SyncError execute(SyncContext syncContext) {
         SyncParams settings = this.settings;
         // Stage 5 with no file; settings are rebuilt per run as in ApplyDataCommand.
         this.settings = new SyncParams(settings.type, "", settings.primaryOption, settings.secondaryOption, null, 5);
         // Uses startFinal, whereas ApplyDataCommand uses startWith.
         BackgroundTask task = syncContext.startFinal(this.settings);
         // Flags 2 make the result quiet: a failing code still fails the step and is reported by
         // SyncPlan, but getMessageData gives it no user message.
         return SyncSequence.waitFor(task, 0, 2);
      }
   }

   /**
    * Applies the downloaded file through the context at stage 3 and records the applied node name.
    */
   private static final class ApplyDataCommand implements SyncCommand {
      private final StringValue holder;
      private final ProgressHolder progress;
      private SyncParams settings;

      private ApplyDataCommand(SyncParams settings, StringValue holder, ProgressHolder progress) {
         this.settings = settings;
         this.holder = holder;
         this.progress = progress;
      }

      @Override
      public String getName() {
         return "\u30c7\u30fc\u30bf\u306e\u53cd\u6620";
      }

      @Override
      public SyncError execute(SyncContext syncContext) {
         SyncParams settings = this.settings;
         // Each run builds a new settings object from the previous one, so the instance shared by
         // the factory with FinishCommand is never changed.
         this.settings = new SyncParams(settings.type, "", settings.primaryOption, settings.secondaryOption, (File)this.progress.get(), 3);
         // The new settings carry the file read from the progress holder at this moment; if the
         // holder is empty, the file is null.
         BackgroundTask task = syncContext.startWith(this.settings);
         // Quiet flags 2 as in FinishCommand; the task's result code decides success.
         SyncError err = SyncSequence.waitFor(task, 0, 2);
         // The node name and data version are recorded before err is returned, on success only;
         // DownloadStep compares against them on the next run.
         if (err.isSuccess()) {
            // Read only after a success, so a failed apply leaves the earlier name in place for
            // DownloadStep's skip check.
            String nodeName = (String)this.holder.get();
            SyncPrefs.setLastNodeName(nodeName);
            SyncPrefs.migrateDataVersion();
         }
         return err;
      }
   }

   /**
    * A mutable slot shared by steps of one plan: an earlier step sets the value, later steps read
    * it.
    */
   abstract static class ValueHolder {
      boolean prepared;
      protected Object value;

      /**
       * Callers cast the result to the type they expect, String for node names and File for
       * progress; a value of another type throws ClassCastException.
       */
      public Object get() {
         return this.value;
      }

      /**
       * Does nothing here, so reset() keeps the stored value.
       */
      void reset() {
      }

      void markPrepared() {
         this.prepared = true;
      }

      /**
       * The only way to change a value after construction; DownloadStep uses it to publish the
       * temp file.
       */
      public void set(Object obj) {
         this.value = obj;
      }
   }

   static final class StringValue extends ValueHolder {
      StringValue(String nodeName) {
         this.value = nodeName;
      }
   }

   /**
    * Lock data shared by the lock and unlock steps: a lock file name and a boolean, both mutable.
    */
   static final class StatusInfo {
      String lockFileName;
      boolean canTakeOver;

      StatusInfo(boolean canTakeOver, String lockFileName) {
         this.canTakeOver = canTakeOver;
         this.lockFileName = lockFileName;
      }
   }

   /**
    * Carries a File between steps, starting with the file given to the constructor, which may be
    * null.
    */
   static final class ProgressHolder extends ValueHolder {
      ProgressHolder(File file) {
         this.value = file;
      }
   }

   /**
    * An ordered list of main steps and final steps, all run against one SyncContext.
    */
   static final class SyncPlan {
      private final SyncContext context;
      private final List steps = new LinkedList();
      private final List finalSteps = new LinkedList();

      SyncPlan(SyncContext syncContext) {
         this.context = syncContext;
      }

      /**
       * On failure the reporter is finished before the report, which is labelled with the plan
       * name and step name.
       */
      private SyncError runStep(SyncCommand step, ProgressReporter reporter, String syncName) {
         SyncError error = step.execute(this.context);
         // isFailure includes cancelled results, and the report labels a cancelled result
         // differently from other failures.
         if (error.isFailure()) {
            reporter.finish();
            String msg = error.isCancelled() ? "\u4e2d\u6b62" : "\u5931\u6557";
            // getName is called after execute, so DeleteFileCommand's name shows the file held at
            // that point.
            reporter.report(syncName + " " + step.getName(), msg, error.getCode());
         }
         return error;
      }

      void add(SyncCommand step) {
         this.steps.add(step);
      }

      void addFinally(SyncCommand step) {
         this.finalSteps.add(step);
      }

      /**
       * For example, with main steps A, B and C and final step F: if B fails, C is skipped, F
       * still runs, and B's error is returned whether F succeeds or fails.
       */
      SyncError run(String syncName) {
         ProgressReporter reporter = new ProgressReporter();
         reporter.begin();
         SyncError lastError = SyncError.SUCCESS;
         // The cast holds because add() only accepts SyncCommand.
         for (SyncCommand step : (List<SyncCommand>)this.steps) {
            lastError = runStep(step, reporter, syncName);
            if (lastError.isFailure()) {
               break;
            }
         }
         // Records whether a step already finished the reporter, so the closing finish() below
         // runs only when no step failed.
         boolean finished = lastError.isFailure();
         // Final steps always run, even after a failure
         for (SyncCommand step : (List<SyncCommand>)this.finalSteps) {
            if (runStep(step, reporter, syncName).isFailure()) {
               finished = true;
            }
         }
         if (!finished) {
            reporter.finish();
         }
         // Only the main steps' outcome is returned; errors from final steps are reported but not
         // returned.
         return lastError;
      }
   }

   interface SyncCommand {
      String getName();

      SyncError execute(SyncContext syncContext);
   }

   static File createTempFile(String prefix) {
      File dir = CacheDirectories.getDirectory();
      // The name holds only the prefix and milliseconds, so two files with one prefix made within
      // the same millisecond share a path.
      String fname = prefix + System.currentTimeMillis() + ".tmp";
      // Creates the cache directory when it is missing. The temp file itself is not created; only
      // its path is returned.
      if (!dir.exists()) {
         if (dir.isFile()) {
            dir.delete();
         }
         dir.mkdir();
      }
      return new File(dir, fname);
   }

   /**
    * States 2, 4 and 5 end the wait; any other state keeps polling.
    */
   private static boolean isDone(BackgroundTask task) {
      int state = task.getState();
      return state == 2 || state == 4 || state == 5;
   }

   // Polls the task until it is done; flags selects which kind of error is built from the result code
   static SyncError waitFor(BackgroundTask task, int timeoutMillis, int flags) {
      // The start time is taken before the readiness check and measures the whole wait.
      long start = System.currentTimeMillis();
      // A task that is not ready fails at once with code 3 instead of being polled.
      if (!task.isReady()) {
         return SyncError.create(3);
      }
      while (!isDone(task)) {
         // Each pass calls yieldTask and then sleeps 1 ms; an interrupt during the sleep is
         // swallowed and the loop continues.
         task.yieldTask();
         try {
            Thread.sleep(1);
         } catch (InterruptedException e) {
         }
         long now = System.currentTimeMillis();
         // A timeout of 0 or less disables the limit, so the callers here that pass 0 wait until
         // the task finishes.
         if (timeoutMillis > 0 && now - start > timeoutMillis) {
            // Timed out: cancel and wait until the task has stopped
            task.cancel();
            // After cancel, this loop waits with no limit until the task reaches a done state.
            while (!isDone(task)) {
               task.yieldTask();
               try {
                  Thread.sleep(1);
               } catch (InterruptedException e2) {
                  Logger.logInfo(task.getClass().getName(), e2.getLocalizedMessage());
               }
            }
            // Code 8 replaces the task's own result code, and the cancelled flag makes SyncPlan
            // report it as a cancellation.
            return SyncError.createTimeout(8);
         }
      }
      // The result code is read only after the task has reached a done state.
      int code = task.getResultCode();
      // Flags 2 give a quiet error, 3 a retryable one, any other value a plain one, each carrying
      // the task's result code.
      if (flags == 2) {
         return SyncError.createQuiet(code);
      } else if (flags == 3) {
         return SyncError.createRetryable(code);
      } else {
         return SyncError.create(code);
      }
   }

   /**
    * The first step of a plan: it checks the context's mode and then sets the factory's mode on
    * the connection.
    */
   private static final class PreProcessCommand implements SyncCommand {
      private final SyncConnection connection;
      private final int mode;

      private PreProcessCommand(SyncConnection connection, int mode) {
         this.connection = connection;
         this.mode = mode;
      }

      @Override
      public String getName() {
         return "\u524d\u51e6\u7406";
      }

      @Override
      public SyncError execute(SyncContext ctx) {
         // The context mode is read as a quiet error code; the connection mode is set only when
         // that code is not a failure.
         SyncError status = SyncError.createQuiet(ctx.getMode());
         if (status.isFailure()) {
            return status;
         }
         // For example, a context mode of 0 gives a quiet success and sets the mode; any other
         // value is returned as a quiet failure with that value as its code, and the connection is
         // left unchanged.
         this.connection.setMode(this.mode);
         return status;
      }
   }

   SyncSequence(SyncConnection connection) {
      // kind is fixed at 1 for every sequence; only the connection varies.
      this.kind = 1;
      this.connection = connection;
   }
}
