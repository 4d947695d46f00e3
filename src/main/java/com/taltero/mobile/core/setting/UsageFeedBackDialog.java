/*
 * Lets the user choose whether usage data is sent, in a dialog opened by clicking this preference.
 * createFeedbackView inflates the radio group and preselects it from pref_usage_feedback. The OK
 * button runs saveFeedbackChoice, which reads the same feedbackGroup field, stores the choice and
 * turns Analytics tracking on or off. Opening and closing the dialog each log an analytics event.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.justsystems.atokmobile.pv.service.R;
import dialog.DialogFactory;

public class UsageFeedBackDialog extends Preference {

    private final Context context;

    /**
     * Set by createFeedbackView and read by saveFeedbackChoice, so the view must be created before
     * a choice is saved.
     */
    RadioGroup feedbackGroup;

    public UsageFeedBackDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public View createFeedbackView(final Context context){
        View view = View.inflate(context,
                R.layout.usage_feedback, null);

        TextView feedbackDesc = (TextView)view.findViewById(R.id.usage_feedback_desc);
        // Makes links in the description text respond to taps.
        feedbackDesc.setMovementMethod(LinkMovementMethod.getInstance());

        feedbackGroup = (RadioGroup)view.findViewById(R.id.radio_group);

        final Resources resources = super.getContext().getResources();
        final SharedPreferences manager = PreferenceManager
                .getDefaultSharedPreferences(super.getContext());
        // An unset preference counts as sending, so the send button is preselected.
        if(manager.getBoolean(resources.getString(R.string.pref_usage_feedback),true)){
            feedbackGroup.check(R.id.send_button);
        } else {
            feedbackGroup.check(R.id.not_send_button);
        }
        return view;
    }

    public void saveFeedbackChoice(){
        int checkId = feedbackGroup.getCheckedRadioButtonId();

        final Resources resources = super.getContext().getResources();

        final SharedPreferences manager = PreferenceManager
                .getDefaultSharedPreferences(super.getContext());
        SharedPreferences.Editor editor = manager.edit();

        // Any other id, including -1 when nothing is checked, is saved as not sending.
        if( checkId == R.id.send_button ){
            editor.putBoolean(resources.getString(R.string.pref_usage_feedback),true);
            // commit writes synchronously, so the stored flag is set before tracking is switched.
            editor.commit();
            Analytics.getInstance().enableTracking(context);
        } else {
            editor.putBoolean(resources.getString(R.string.pref_usage_feedback),false);
            editor.commit();
            Analytics.getInstance().disableTracking(context);
        }

    }

    /**
     * Runs on every dismiss, whether OK, Cancel or the back key closed the dialog.
     */
    private static void logDialogClosed(DialogInterface di){
        AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.ANALYTICS_SETTING_CLOSE);
        Analytics.getInstance().logEvent(event);
    }

    public void showFeedbackDialog(Context context) {

        DialogFactory.newBuilder(context)
                .setTitle(R.string.setting_usage_feedback)
                .setView(createFeedbackView(context))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {
                        saveFeedbackChoice();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener((DialogInterface dialogInterface) -> logDialogClosed(dialogInterface))
                .show();

        // Logged after show, so it is logged only once the dialog has been built and displayed.
        AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.ANALYTICS_SETTING_OPEN);
        Analytics.getInstance().logEvent(event);
    }

    @Override
    protected void onClick() {
        showFeedbackDialog(context);
    }
}
