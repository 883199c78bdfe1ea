package com.vd.cc.eclipse.plugin.util;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the util package, filled from the bundle entry of the same name.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.plugin.util.messages"; //$NON-NLS-1$
	/**
	 * These field names must match keys in the bundle. _0 is the dialog's title and _1 its
	 * message.
	 */
	public static String ProjectSelectionDialog_0;
	public static String ProjectSelectionDialog_1;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
