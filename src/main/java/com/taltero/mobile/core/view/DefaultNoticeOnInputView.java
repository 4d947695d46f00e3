/*
 * A panel shown in place of the keyboard that tells the user why input is blocked. It offers a
 * button to the needed screen and a link to pick another input method. The constructor inflates
 * the layout and wires both controls, then calls updateNotice. That method picks the message and
 * button text from the launcher's required-activity reason and reports most messages to analytics.
 * The base class starts with a null launcher, so that first call always applies.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.service.ActivityNotificationHelper.ActivityLauncher;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import analytics.Analytics;

public class DefaultNoticeOnInputView extends NoticeOnInputView {

    TextView noticeText;
    TextView changeSipLink;
    Button guideButton;

    private BaseAtokInputMethodService service;

    public DefaultNoticeOnInputView(BaseAtokInputMethodService service, ActivityLauncher activityStarter) {
        super(service);
        this.service = service;
        View v = LayoutInflater.from(service).inflate(R.layout.notice_on_inputview, this);

        noticeText = (TextView) v.findViewById(R.id.notice_text);
        guideButton = (Button) v.findViewById(R.id.guide_button);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity only if a launcher is present, then asks the input method
                // service to hide its window.
                ActivityLauncher.launchIfPresent(getActivityStarter());
                getService(DefaultNoticeOnInputView.this).requestHideSelf(0);
            }
        });

        changeSipLink = (TextView) v.findViewById(R.id.change_sip_link);
        changeSipLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getService(DefaultNoticeOnInputView.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null) {
                    imm.showInputMethodPicker();
                }
            }
        });

        updateNotice(activityStarter);
    }

    static BaseAtokInputMethodService getService(DefaultNoticeOnInputView view) {
        return view.service;
    }

    @Override
    public void updateNotice(ActivityLauncher activityStarter) {
        // Passing an equal launcher again keeps the texts and skips a second analytics report. The
        // argument must be non-null, because the switch below calls it.
        if( getActivityStarter()!=null && getActivityStarter().equals(activityStarter) ) return;
        setActivityStarter(activityStarter);

        int messageId = R.string.message_cannot_use_invalid_contract;
        boolean showChanageSipLink = true;
        int buttonTextId = R.string.button_confirm_contract;
        // Reasons 5 and 6 keep the defaults above, and reasons 1 and 2 also hide the link. For
        // example, reason 2 shows the temporary message with the additional-settings button and no
        // link. An unlisted reason such as 3 gets the detail message and button.
        switch( getActivityStarter().getRequiredActivityReason() ) {
            case 5:
            case 6:
                break;
            case 1:
                messageId = R.string.message_need_to_agree_eula;
                buttonTextId = R.string.button_show_eula;
                showChanageSipLink = false;
                break;
            case 7:
                messageId = R.string.message_guide_to_additional_settings;
                buttonTextId = R.string.button_do_additional_settings;
                break;
            case 2:
                messageId = R.string.message_cannot_use_atok_temporarily;
                buttonTextId = R.string.button_do_additional_settings;
                showChanageSipLink = false;
                break;
            default:
                messageId = R.string.message_cannot_use_guide_to_detail;
                buttonTextId = R.string.button_show_detail;
        }

        if (showChanageSipLink) {
            changeSipLink.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the link's space, so the layout does not shift
            // between reasons.
            changeSipLink.setVisibility(View.INVISIBLE);
        }

        if( buttonTextId!=0) {
            guideButton.setText(buttonTextId);
        }
        if(messageId!=0) {
            noticeText.setText(messageId);
            int reason = getActivityStarter().getRequiredActivityReason();
            // Reasons 1, 2 and 7 are not reported. Reason 5, for instance, sends the
            // invalid-contract message text.
            if(reason != 1 && reason != 2 && reason != 7) {

				LicenseManager licenseManager = LicenseManager.getInstance(service);
				Analytics.getInstance().sendNoticeMessage(service.getString(messageId), licenseManager);
            }
        }
    }
}
