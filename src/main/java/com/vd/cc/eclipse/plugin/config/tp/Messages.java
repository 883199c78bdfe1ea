/*
 * Holds the localized texts of the project configuration view: when the class loads, the static
 * block has Eclipse NLS fill each public static String field from the properties bundle named by
 * BUNDLE_NAME, matching each field name to the key of the same name.
 */
package com.vd.cc.eclipse.plugin.config.tp;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS resolves this to messages.properties and its locale variants in this package, so moving
	 * or renaming that file leaves the fields without their texts.
	 */
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.plugin.config.tp.messages"; //$NON-NLS-1$
	/**
	 * A field with no matching key gets an NLS missing-message placeholder rather than null.
	 */
	public static String ProjectConfigurationView_0;
	public static String ProjectConfigurationView_1;
	public static String ProjectConfigurationView_12;
	public static String ProjectConfigurationView_13;
	public static String ProjectConfigurationView_14;
	public static String ProjectConfigurationView_15;
	public static String ProjectConfigurationView_16;
	public static String ProjectConfigurationView_19;
	public static String ProjectConfigurationView_2;
	public static String ProjectConfigurationView_20;
	public static String ProjectConfigurationView_21;
	public static String ProjectConfigurationView_22;
	public static String ProjectConfigurationView_23;
	public static String ProjectConfigurationView_24;
	public static String ProjectConfigurationView_26;
	public static String ProjectConfigurationView_27;
	public static String ProjectConfigurationView_29;
	public static String ProjectConfigurationView_3;
	public static String ProjectConfigurationView_30;
	public static String ProjectConfigurationView_31;
	public static String ProjectConfigurationView_33;
	public static String ProjectConfigurationView_34;
	public static String ProjectConfigurationView_35;
	public static String ProjectConfigurationView_36;
	public static String ProjectConfigurationView_4;
	public static String ProjectConfigurationView_5;
	public static String ProjectConfigurationView_6;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class only holds static texts that callers read directly.
	 */
	private Messages() {
	}


}
