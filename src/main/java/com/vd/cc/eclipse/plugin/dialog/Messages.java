/*
 * Supplies the localized strings for the dialog package; NLS fills each public static String field
 * from the messages bundle when the class loads, matching each field by its name.
 */
package com.vd.cc.eclipse.plugin.dialog;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.plugin.dialog.messages"; //$NON-NLS-1$
	/**
	 * NLS binds by field name, so the lexical order here (_10 and _11 before _2) has no effect on
	 * which text each field receives.
	 */
	public static String CloudConnectorErrorDialog_0;
	public static String CloudConnectorErrorDialog_1;
	public static String CloudConnectorErrorDialog_10;
	public static String CloudConnectorErrorDialog_11;
	public static String CloudConnectorErrorDialog_2;
	public static String CloudConnectorErrorDialog_3;
	public static String CloudConnectorErrorDialog_4;
	public static String CloudConnectorErrorDialog_5;
	public static String CloudConnectorErrorDialog_6;
	public static String CloudConnectorErrorDialog_7;
	public static String CloudConnectorErrorDialog_8;
	public static String CloudConnectorErrorDialog_9;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {}
}
