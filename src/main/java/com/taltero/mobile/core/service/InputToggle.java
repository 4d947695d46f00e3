/*
 * Immutable pair of an enabled flag and an activity launcher kind. ENABLED and DISABLED share the
 * EMPTY launcher, and of builds a disabled toggle carrying the given launcher.
 */
package com.taltero.mobile.core.service;

public final class InputToggle {
	public static final InputToggle ENABLED = new InputToggle(true, ActivityNotificationHelper.ActivityLauncher.EMPTY);
	public static final InputToggle DISABLED = new InputToggle(false, ActivityNotificationHelper.ActivityLauncher.EMPTY);
	public final boolean enabled;
	public final ActivityNotificationHelper.ActivityLauncher kind;

	private InputToggle(boolean enabled, ActivityNotificationHelper.ActivityLauncher kind) {
		this.enabled = enabled;
		this.kind = kind;
	}

	public static InputToggle of(ActivityNotificationHelper.ActivityLauncher kind) {
		return new InputToggle(false, kind);
	}
}
