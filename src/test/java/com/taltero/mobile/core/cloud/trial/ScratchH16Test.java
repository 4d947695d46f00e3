package com.taltero.mobile.core.cloud.trial;

import android.os.Handler;
import android.os.Looper;
import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudServer;
import com.taltero.mobile.core.cloud.SignInResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchH16Test {
    @Test
    public void t() throws Exception {
        CloudServer server = new CloudServer();
        System.setProperty(CloudConfig.SERVER_PROPERTY, server.getUrl());
        SignInResult r = new TrialSignInRequester().requestSignIn("user@example.com", "", new AtokCloudSignInActivity.SignInCallback() {
            public Handler getHandler() { return new Handler(Looper.getMainLooper()); }
            public void onSignInFinished(SignInResult s) {}
        }, RuntimeEnvironment.getApplication()).get();
        throw new AssertionError("code " + r.resultCode);
    }
}
