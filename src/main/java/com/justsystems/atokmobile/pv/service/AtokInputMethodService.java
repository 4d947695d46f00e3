package com.justsystems.atokmobile.pv.service;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * The input method as the manifest registers it, in the app's own package.
 */
public class AtokInputMethodService extends BaseAtokInputMethodService {
}
