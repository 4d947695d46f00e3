/*
 * Chooses the notice view for an activity launcher by its required-activity reason: reason 8 (end
 * of service) gets the end-of-service view, and any other reason gets the default view.
 * updateNoticeView keeps the previous view while both reasons fall on the same side of that split
 * and builds a new one when they cross. Callers must therefore keep whichever view is returned.
 */
package com.taltero.mobile.core.view;

import com.taltero.mobile.core.service.ActivityNotificationHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public abstract class NoticeViewFactory {
    public static NoticeOnInputView createNoticeView(BaseAtokInputMethodService service,
            ActivityNotificationHelper.ActivityLauncher activityStarter) {
        switch (activityStarter.getRequiredActivityReason()) {
            case 8: { // end of service
                return new EndServiceNoticeOnInputView(service, activityStarter);
            }
            default: {
                return new DefaultNoticeOnInputView(service, activityStarter);
            }
        }
    }

    public static NoticeOnInputView updateNoticeView(BaseAtokInputMethodService service, NoticeOnInputView prevView,
            ActivityNotificationHelper.ActivityLauncher activityStarter) {
        int prevReason = prevView.getActivityStarter().getRequiredActivityReason();
        int newReason = activityStarter.getRequiredActivityReason();

        // Example: previous 3 and new 5 updates the old view in place and returns it. Previous 3
        // and new 8, or previous 8 and new 3, returns a newly built view and never calls
        // updateNotice on the old one.
        if (prevReason == 8) {
            if (newReason != 8) {
                return new DefaultNoticeOnInputView(service, activityStarter);
            }
        } else {
            if (newReason == 8) {
                return new EndServiceNoticeOnInputView(service, activityStarter);
            }
        }
        prevView.updateNotice(activityStarter);
        return prevView;
    }
}
