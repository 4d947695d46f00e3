/*
 * A panel shown in place of the keyboard that offers a details button and a link away from the
 * panel. Each construction clears the on-keyboard notify flag through the notifier and sends one
 * analytics event. updateNotice only records a new launcher, and the texts come from the layout as
 * inflated.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.service.ActivityNotificationHelper.ActivityLauncher;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import app.license.EndServiceNotifier;
import analytics.Analytics;
import analytics.AnalyticsEvent;

public class EndServiceNoticeOnInputView extends NoticeOnInputView {
	
	Button showDetailsButton;
	TextView changeInputViewLink;
	
	private BaseAtokInputMethodService service;

    public EndServiceNoticeOnInputView(BaseAtokInputMethodService service, ActivityLauncher activityStarter) {
        super(service);
        this.service = service;
        // The launcher is stored before the constructor's updateNotice call, so that call finds
        // the same launcher and returns at once.
        setActivityStarter(activityStarter);
        View v = LayoutInflater.from(service).inflate(R.layout.service_end_notice_on_inputview, this);

        // Both views must exist in the inflated layout, because listeners are set on them right
        // away.
        showDetailsButton = v.findViewById(R.id.show_details_button);
        showDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.launchIfPresent(getActivityStarter());
                getService(EndServiceNoticeOnInputView.this).requestHideSelf(0);
            }
        });

        changeInputViewLink = v.findViewById(R.id.change_input_view);
        changeInputViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reason 8 switches the service straight to the keyboard. Any other reason opens
                // the system input method picker.
                if (getActivityStarter().getRequiredActivityReason() != 8) {
                    InputMethodManager imm = (InputMethodManager) getService(EndServiceNoticeOnInputView.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm!=null) {
                        imm.showInputMethodPicker();
                    }
                } else {
                    getService(EndServiceNoticeOnInputView.this).switchToKeyboard();
                }
            }
        });

        updateNotice(activityStarter);
        EndServiceNotifier.saveNotifyOnSip(this.service, false);
        Analytics.getInstance().sendEvent(new AnalyticsEvent(Analytics.EventType.SHOW_BASIC_PLAN_END_ON_SIP));
    }

    static BaseAtokInputMethodService getService(EndServiceNoticeOnInputView view) {
        return view.service;
    }

	@Override
	public void updateNotice(ActivityLauncher activityStarter) {
        // Only a non-null current launcher is compared, so a null argument is stored as it is.
        if( getActivityStarter()!=null && getActivityStarter().equals(activityStarter) ) return;
        setActivityStarter(activityStarter);
	}
}
