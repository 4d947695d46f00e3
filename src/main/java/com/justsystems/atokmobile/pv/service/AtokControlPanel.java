package com.justsystems.atokmobile.pv.service;

import com.taltero.mobile.core.service.BaseAtokControlPanel;

/**
 * The settings control panel in the app's own package.
 */
public class AtokControlPanel extends BaseAtokControlPanel {
}
