/*
 * Supplies localized strings for this package: the static initializer has NLS fill each public
 * static String field from the messages bundle, matching field names to bundle keys.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.plugin.config.tp.model.messages"; //$NON-NLS-1$
	public static String GeneratorNode_0;
	public static String GeneratorNode_1;
	public static String JenerateITServerWorkspaceJob_0;
	public static String JenerateITServerWorkspaceJob_1;
	public static String JenerateITServerWorkspaceJob_2;
	public static String JenerateITServerWorkspaceJob_3;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
