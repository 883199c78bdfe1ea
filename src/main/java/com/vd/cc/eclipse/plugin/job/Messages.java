package com.vd.cc.eclipse.plugin.job;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the job package, filled from the bundle entry of the same name.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.plugin.job.messages"; //$NON-NLS-1$
	/**
	 * The field name must match a key in the bundle; NLS fills it by name.
	 */
	public static String TargetListWorkerJob_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
