package app.sdk;

import app.input.InputHandler;
import app.inputsdk34.Api34InputHandler;
import app.provider.BaseProvider;

/**
 * Extension of [BaseProvider] that selects [Api34InputHandler] on devices whose
 * `Build.VERSION.SDK_INT` is at least 34.
 */
public class SdkGatedProvider extends BaseProvider {

    @Override
    public InputHandler createInputHandler() {
        // When the SDK version cannot be read, this counts as at least 34, so Api34InputHandler is
        // chosen.
        return isSdkAtLeast(34)
                ? new Api34InputHandler()
                : super.createInputHandler();
    }

    /**
     * Returns `true` when the runtime `Build.VERSION.SDK_INT` is at least `minimumSdk`,
     * or when the value cannot be read.
     */
    private boolean isSdkAtLeast(int minimumSdk) {
        Integer sdkInt = SdkVersion.sdkInt;
        if (sdkInt == null) {
            return true;
        }
        return sdkInt >= minimumSdk;
    }

    /**
     * Reads `Build.VERSION.SDK_INT` once via reflection.
     */
    private static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer parsed = null;
            // Any Throwable leaves parsed null, including the case where the Build$VERSION class
            // or its field is absent.
            try {
                Object raw = Class.forName("android.os.Build$VERSION")
                        .getField("SDK_INT")
                        .get(null);
                if (raw instanceof Integer) {
                    parsed = (Integer) raw;
                }
            } catch (Throwable ignored) {
            }
            // Non-Integer or non-positive values are stored as null, which isSdkAtLeast treats as
            // new enough.
            sdkInt = (parsed != null && parsed > 0) ? parsed : null;
        }
    }
}
