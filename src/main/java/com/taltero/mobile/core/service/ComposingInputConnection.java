/*
 * Wraps an editor InputConnection and keeps enough of the last edit to reverse it: committedLength
 * holds the length of the last commit, pendingText collects text removed by deleteSurroundingText,
 * and lastComposing holds the last composing text set. create picks this class or the
 * CharByCharInputConnection subclass, restartInput rebinds the instance to a new connection, and
 * handleKeyCode clears the record for most keys. deleteLastChar then either deletes the committed
 * characters or commits the pending text back. The base class's commit, completion, finish and
 * delete overrides reset lastComposing, so the repeat check in applyComposing only matches
 * back-to-back composing updates.
 */
package com.taltero.mobile.core.service;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;

import config.ComposingException;

class ComposingInputConnection extends InputConnectionWrapper {

    /**
     * Variant built by create when the settings' isNotUpdateComposing flag is on and the field is
     * editable; it turns each composing change and each commit into a series of one-character
     * steps.
     */
    static final class CharByCharInputConnection extends ComposingInputConnection {

        /**
         * Composing string from the previous applyComposing call; null after a commit, which makes
         * a new composing text of two or more characters count as a length jump.
         */
        private String lastText;

        public CharByCharInputConnection(InputConnection targetInputConnection) {
            super(targetInputConnection);
        }

        @Override
        public boolean beginBatchEdit() {
            // Returns false without calling the wrapped connection, so no batch is opened and each
            // one-character step below reaches the editor on its own.
            return false;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            Logger.logDebug(this, "commitText: " + text);
            // 私用領域の文字を含む場合はそのまま
            if (CompatUtils.containsPrivateUseCharacter(text)) {
                return super.commitText(text, newCursorPosition);
            }
            // 元の文字に戻す
            try {
                // Shrinks the previous composing text to empty one character at a time before
                // committing; a ComposingException is swallowed so the commit still goes ahead.
                revertComposing();
            } catch (ComposingException e) {
                // ignored
            }
            // 1文字ずつ入力
            this.lastComposing = ComposingText.EMPTY;
            // Clearing both records makes the next applyComposing start from nothing, so a new
            // composing text of two or more characters is replayed from its first character.
            this.lastText = null;
            // Example: committing "abc" sends "a", "b" and "c" as three separate commits, then
            // records a committed length of 3 for deleteLastChar.
            for (int i = 0; i < text.length(); i++) {
                super.commitText(text.subSequence(i, i + 1), newCursorPosition);
            }
            this.committedLength = text.length();
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // selectionを削除の場合はそのまま
            if (beforeLength > 0 && afterLength > 0 || beforeLength == 1 || afterLength == 1) {
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
            // Counts the text before the cursor. Example: 2 chars before give 2, so a request
            // for 3 makes two 1-char deletes. If it cannot be read, the requested count is used.
            CharSequence beforeText = this.getTextBeforeCursor(10000, 0);
            int deletable = beforeText == null ? beforeLength : beforeText.length();

            if (beforeLength > 0) {
                // 1文字ずつ削除
                for (int i = 0, e = Math.min(deletable, beforeLength); i < e; i++) {
                    super.deleteSurroundingText(1, 0);
                }
            } else {
                // Deletions after the cursor are forwarded in one call and are not capped by the
                // text read above.
                super.deleteSurroundingText(0, afterLength);
            }
            return true;
        }

        @Override
        public boolean endBatchEdit() {
            // Matches beginBatchEdit: no batch is ever closed on the wrapped connection.
            return false;
        }

        @Override
        public boolean applyComposing(ComposingText text) throws ComposingException {
            String txt = text.toString();
            if (txt.length() == 0) {
                revertComposing();
                lastText = txt;
                return true;
            }
            if (isLengthChange(txt, lastText)) {
                // 文字数変化
                for (int i = 0; i < txt.length(); i++) {
                    String substr = txt.substring(0, i + 1);
                    Logger.logWarning(i + "substr" + substr);
                    // The caller's ComposingText is overwritten on each step, so after the loop
                    // its text equals txt.
                    text.text = substr;
                    super.applyComposing(text);
                }

                lastText = txt;
                return true;
            }
            // Trace for lastText "abc" and txt "abd": the backward loop applies "ab", finds the
            // new text's 2-character prefix equal to it and stops with j = 2, then the forward
            // loop applies "abd".
            if (isDiverging(txt, lastText)) {
                int j = -1;
                // 前回と乖離している部分まで戻す
                for (int i = lastText.length() - 1; i >= 0; i--) {
                    String lastSubstr = lastText.substring(0, i);
                    String substr = txt;
                    // When txt is no longer than the shortened old text, the whole of txt is
                    // compared against it.
                    if (txt.length() > lastSubstr.length()) {
                        substr = txt.substring(0, i);
                    }

                    Logger.logWarning(i + " txt:" + substr + "substr:" + lastSubstr);
                    text.text = lastSubstr;
                    super.applyComposing(text);
                    if (!isLengthOrDiverging(substr, lastSubstr)) {
                        j = i;
                        break;
                    }
                }
                // If no matching prefix was found, j stays -1 and the replay starts from the empty
                // string.
                for (int i = j + 1; i <= txt.length(); i++) {
                    String substr = txt.substring(0, i);
                    Logger.logWarning(i + "substr" + substr);
                    text.text = substr;
                    super.applyComposing(text);
                }
                lastText = txt;
                return true;
            }
            // Identical text or a one-character extension or shortening of the previous text goes
            // through in a single call.
            lastText = txt;
            return super.applyComposing(text);
        }

        @Override
        public boolean deleteLastChar() {
            // Returns false when nothing has been committed since the last reset; unlike the base
            // method it ignores pendingText.
            if (committedLength == 0) {
                return false;
            }
            setComposingText("", 1);
            // This goes through this class's deleteSurroundingText, so a length above 1 is split
            // into one-character deletes capped by the text before the cursor.
            deleteSurroundingText(committedLength, 0);
            resetComposing(true);
            return true;
        }

        /**
         * Example: with previous composing text "abc" it applies "ab", "a" and then "", editing
         * lastComposing's text in place on each step.
         */
        private void revertComposing() throws ComposingException {
            String lastComp = lastComposing.text.toString();
            int len = lastComp.length();
            for (int i = 1; i < len + 1; i++) {
                lastComposing.text = lastComp.substring(0, len - i);
                super.applyComposing(lastComposing);
            }
        }


        /**
         * Used by the backward loop in applyComposing to find the first shortened prefix that
         * neither jumps in length nor diverges.
         */
        static boolean isLengthOrDiverging(String txt, String lastText) {
            return isLengthChange(txt, lastText) || isDiverging(txt, lastText);

        }

        /**
         * 文字数の極端な変化。途中の文字数をいちいち指定
         */
        private static boolean isLengthChange(String txt, String lastText) {

            // Examples: null to "a" is false, null to "ab" is true, "a" to "abc" is true, "ab" to
            // "abc" is false.
            return (lastText == null && txt.length() > 1)
                    || (lastText != null && Math.abs(txt.length() - lastText.length()) > 1);

        }


        /**
         * 前回と今回の変換文字列の乖離。
         */
        private static boolean isDiverging(String now, String last) {
            // Examples: "abc" to "abd" diverges; "ab" to "abc" and "abc" to "ab" do not, and a
            // null last text never does.
            return last != null && !now.toString().startsWith(last) && !last.startsWith(now);
        }


    }

    /**
     * True only for an editable field whose package matches EditorPackage.AndroidBrowser; enables
     * the commit and removal of a space in applyComposing.
     */
    private boolean needsSpace;
    /**
     * Last composing text that applyComposing completed; compared with the next one to skip
     * repeats and to detect rejected characters.
     */
    protected ComposingText lastComposing = ComposingText.EMPTY;
    private InputConnection target;
    /**
     * Text removed before the cursor by deleteSurroundingText, with newer removals placed in
     * front; deleteLastChar commits it back.
     */
    private String pendingText;
    /**
     * Length of the most recent commit; while above zero, deleteLastChar deletes that many
     * characters before the cursor.
     */
    protected int committedLength;

    /**
     * Field name and input type of the current editor, compared by restartInput to tell whether
     * the same field is being reconnected.
     */
    private String fieldName;

    private int inputType;

    /**
     * Returns null for a null connection; otherwise copies the field's name, input type and
     * browser status into the new instance.
     */
    public static ComposingInputConnection create(final InputConnection inputConnection,
            EditorInfo attr) {
        if (inputConnection == null) {
            return null;
        }

        ComposingInputConnection instance;
        // The settings are read only here, so the chosen class stays the same across later
        // restartInput calls.
        if (BaseAtokInputMethodService.getInstance().getSettings().isNotUpdateComposing()
                && EditorInfoUtil.isEditable(attr)) {
            instance = new CharByCharInputConnection(inputConnection);
        } else {
            instance = new ComposingInputConnection(inputConnection);
        }

        instance.needsSpace = isBrowserField(attr);
        instance.fieldName = attr.fieldName;
        instance.inputType = attr.inputType;
        return instance;
    }

    private static boolean isBrowserField(EditorInfo attr) {
        // break when not browser
        if (!EditorPackage.AndroidBrowser.matchesPackage(attr)) {
            return false;
        }
        if (!EditorInfoUtil.isEditable(attr)) {
            return false;
        }
        return true;
    }

    private ComposingInputConnection(InputConnection inputConnection) {
        // The true flag makes the wrapper mutable, which setTarget in restartInput needs in order
        // to swap the wrapped connection.
        super(inputConnection, true);
        this.target = inputConnection;

    }

    public boolean hasPendingText() {
        // Since && binds tighter than ||, a null pendingText is never dereferenced.
        return committedLength > 0 || this.pendingText != null && this.pendingText.length() > 0;
    }


    /**
     * The listed codes leave the state alone, -5 clears the commit length but keeps pendingText,
     * and any other code above -267387136 clears both; codes at or below that value change
     * nothing.
     */
    public void handleKeyCode(int primaryCode) {

        switch (primaryCode) {
            case -98:
            case -95:
            case -75:
            case -73:
            case -71:
            case -51:
            case -19:
            case -2:
            case -1:
                // do nothing
                break;
            case -5:
                resetComposing(false);
                break;
            default:
                // other keys above the threshold end the pending edit
                if (primaryCode > -267387136) {
                    resetComposing(true);
                }
        }
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        Logger.logDebug(this, "commitCompletion");
        // Clears only the composing record; committedLength and pendingText are kept.
        this.lastComposing = ComposingText.EMPTY;
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        Logger.logDebug(this, "commitText: " + text);
        this.lastComposing = ComposingText.EMPTY;
        // After this, deleteLastChar deletes exactly the committed length, and text deleted
        // earlier can no longer be restored.
        this.committedLength = text.length();
        this.pendingText = null;
        return super.commitText(text, newCursorPosition);
    }

    public void resetComposing(boolean resetPending) {
        // The commit length is always dropped; pendingText survives when resetPending is false, as
        // for the -5 key.
        committedLength = 0;
        if (resetPending) {
            this.pendingText = null;
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Logger.logDebug(this, "deleteSurroundingText left: " + beforeLength + ", right:" + afterLength);
        this.lastComposing = ComposingText.EMPTY;
        if (beforeLength > 0) {
            // Reads the text about to be deleted (flag 1 asks for styled text) and prepends it to
            // pendingText; if it cannot be read, all records are cleared. Either way the same
            // delete is forwarded.
            CharSequence text = getTextBeforeCursor(beforeLength, 1);
            if (!appendPending(text)) {
                resetComposing(true);
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }



    boolean endsWithSpace(String pending) {
        // Reads one character more than the pending text and checks that the first is a space;
        // fewer characters read, as near the start of the field, gives false. Example: pending
        // "ab" reads 3 characters; null checks the single character before the cursor.
        int len = pending == null ? 1 : pending.length() + 1;
        CharSequence text = super.getTextBeforeCursor(len, 0);
        return text != null && text.length() == len && text.charAt(0) == ' ';
    }

    @Override
    public boolean finishComposingText() {
        Logger.logDebug(this, "finishComposingText");
        // Clearing the record means a following composing text equal to the old one is sent again
        // rather than skipped.
        this.lastComposing = ComposingText.EMPTY;
        return super.finishComposingText();
    }

    public boolean restartInput(InputConnection targetInputConnection, EditorInfo attr) {
        if (targetInputConnection == null) {
            return false;
        }
        // setTarget swaps the wrapped connection at once, while the target field still holds the
        // old connection for the comparison below.
        this.setTarget(targetInputConnection);
        this.committedLength = 0;
        this.lastComposing = ComposingText.EMPTY;
        this.needsSpace = isBrowserField(attr);
        this.pendingText = null;

        // 同じフィールドへの再接続かどうか
        boolean outer = (fieldName == null && attr.fieldName == null) ?
                target == targetInputConnection :
                fieldName != null && fieldName.equals(attr.fieldName);
        boolean inner = this.inputType == attr.inputType;
        // Same field means: with no field name on either side, the same connection object,
        // otherwise equal names; in both cases the input type must match.
        boolean correctStart = outer & inner;

        // The stored state moves to the new editor only after it has been compared.
        target = targetInputConnection;
        this.fieldName = attr.fieldName;
        this.inputType = attr.inputType;
        // True tells the caller that the reconnection is to the same field.
        return correctStart;
    }


    public boolean applyComposing(ComposingText latestComposing) throws ComposingException {
        // 同一判定
        if (!BaseAtokInputMethodService.getInstance().getSettings().isNotUpdateComposing()
                && latestComposing.equals(lastComposing) && lastComposing.length() > 0) {
            // A repeat is skipped only when the flag is off and the previous text is non-empty, so
            // an empty composing text is always sent.
            return true;
        }
        // Sends the spannable built from the composing text, with the cursor placed after it.
        boolean ret = super.setComposingText(latestComposing.buildSpannable(),
                 1);
        if (BaseAtokInputMethodService.getInstance().getSettings().isCompositionCheckEnabled()) {
            // With the check enabled, reads back as many characters as were composed. If they
            // differ and end with the previous composing text, the new characters were not taken
            // and a ComposingException is thrown; if they differ otherwise, the call returns
            // without updating lastComposing.
            CharSequence textrange = getTextBeforeCursor(latestComposing.length(), 0);
            // 本来の文字列が取れていない
            if (textrange != null && !textrange.toString().equals(latestComposing.toString())) {
                if (lastComposing.length() > 0
                        && textrange.toString().endsWith(lastComposing.toString())) {
                    throw new ComposingException("some composing characters are rejected.");
                }
                return ret;
            }
        }
        // 1文字から空になった場合は空白を確定して消す
        if (this.needsSpace && latestComposing.length() == 0 && lastComposing.length() == 1) {
            // Only for browser fields; the space is removed only when the character read back is a
            // space.
            super.commitText(" ", 1);
            CharSequence charSequence = getTextBeforeCursor(1, 0);
            if (charSequence != null && charSequence.toString().equals(" ")) {
                super.deleteSurroundingText(1, 0);
            }
        }
        // Reached only when the read-back check passed or was off.
        this.lastComposing = latestComposing;
        return ret;
    }

    public boolean appendPending(CharSequence text) {
        // A null read returns false, which makes deleteSurroundingText clear all records.
        if (text == null) {
            return false;
        }
        if (pendingText == null) {
            pendingText = text.toString();
        } else {
            // Newer deleted text goes in front, since each delete before the cursor removes text
            // further left. Example: pending "c" followed by a deleted "b" gives "bc".
            StringBuilder builder = new StringBuilder(text);
            builder.append(pendingText);
            pendingText = builder.toString();

        }
        return true;
    }

    public boolean deleteLastChar() {
        if (!hasPendingText()) {
            return false;
        }
        // Clears the composing text first so only committed or deleted text is affected.
        setComposingText("", 1);
        if (committedLength > 0) {
            // Calls the wrapper's parent directly, so the removed text is not added to
            // pendingText.
            super.deleteSurroundingText(committedLength, 0);
            resetComposing(true);
        } else {
            if (this.pendingText != null && this.pendingText.length() > 0) {
                // commitText records the re-committed length and resetComposing then zeroes it, so
                // a second call finds nothing pending and returns false.
                commitText(this.pendingText, 1);
                resetComposing(true);
            }
        }
        return true;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return super.setComposingText(text, newCursorPosition);
    }
}
