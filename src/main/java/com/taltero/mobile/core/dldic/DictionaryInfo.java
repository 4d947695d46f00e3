/*
 * Identifies a dictionary provider by package and service class name, with the label shown for it;
 * instances never change after construction.
 */
package com.taltero.mobile.core.dldic;

/**
 * A dictionary provider service found on the device. Its service class name is the dictionary's
 * key in the settings.
 */
final class DictionaryInfo {
	final String packageName;
	final String serviceName;
	final String label;

	DictionaryInfo(String packageName, String serviceName, String label) {
		this.packageName = packageName;
		this.serviceName = serviceName;
		this.label = label;
	}
}
