package com.justsystems.atokmobile.pv.fixedform;

import com.taltero.mobile.core.fixedform.BaseSentenceProvider;

/**
 * The fixed-form sentence provider in the app's own package; its class name is the authority.
 */
public class SentenceProvider extends BaseSentenceProvider {
}
