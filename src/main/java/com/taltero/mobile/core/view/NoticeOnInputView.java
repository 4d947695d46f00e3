/*
 * A base layout for notice panels. It holds the launcher its subclass acts on and records whether
 * the panel is attached to a window, which callers can check through isAttached.
 */
package com.taltero.mobile.core.view;

import android.widget.LinearLayout;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.service.ActivityNotificationHelper.ActivityLauncher;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public abstract class NoticeOnInputView extends LinearLayout {

    private boolean attached;
    /**
     * Subclasses compare against this in updateNotice to skip repeated updates. It is null until
     * setActivityStarter is called.
     */
    private ActivityLauncher activityStarter;

    public NoticeOnInputView(BaseAtokInputMethodService service) {
        super(service);
    }

    public boolean isAttached() {
        return attached;
    }

    public abstract void updateNotice(ActivityLauncher activityStarter);

    public ActivityLauncher getActivityStarter() {
        return activityStarter;
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.logVerbose(this, "onAttachedToWindow");
        // Set before the super call, so the flag is already true while attachment proceeds.
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.logVerbose(this, "onDetachedFromWindow");
        attached = false;
        super.onDetachedFromWindow();
    }

    public void setActivityStarter(ActivityLauncher activityStarter) {
        this.activityStarter = activityStarter;
    }
}
