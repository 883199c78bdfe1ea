package com.vd.cc.eclipse.plugin;

import com.vd.cc.eclipse.plugin.server.ConnectionFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
	public static final String PLUGIN_ID = "com.vd.cc-eclipse-plugin";

	/**
	 * Icon file names in initializeImageRegistry are resolved relative to this folder inside the
	 * plug-in bundle.
	 */
	public static final String DEFAULT_ICON_PATH = "icons/";

	/**
	 * Registry keys are prefixed with the fully qualified class name so they cannot clash with
	 * keys other plug-ins put into a shared registry.
	 */
	public static final String IMAGE_VD_ICON = Activator.class.getName() + "_VD_icon";

	public static final String IMAGE_REFRESH = Activator.class.getName() + "_refresh_icon";

	public static final String IMAGE_PROJECT = Activator.class.getName() + "_project_icon";

	public static final String IMAGE_TEST = Activator.class.getName() + "_test_icon";

	public static final String IMAGE_RUN_SELECTED = Activator.class.getName() + "_run_selected_icon";

	public static final String IMAGE_RUN_ALL = Activator.class.getName() + "_run_all_icon";

	public static final String IMAGE_TRASH = Activator.class.getName() + "_trash_icon";

	public static final String IMAGE_MAPPING = Activator.class.getName() + "_mapping_icon";

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is only published after the superclass has started, so getDefault
		// never hands out a half-initialized plug-in.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Resetting the connector is best effort; any failure is swallowed so that stop still
		// clears the shared instance and stops the superclass.
		try {
			ConnectionFactory.getConnector().reset();
		} catch(Exception e) { }
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Returns null before start and after stop, so callers that log through it fail outside
		// that window.
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Registers the plug-in's icons in the given image registry.
	 *
	 * @param reg the image registry to initialize
	 * @see ImageRegistry
	 */
	@Override
	protected void initializeImageRegistry(final ImageRegistry reg) {
		// Superclass registrations come first; the puts below then add this plug-in's own keys.
		super.initializeImageRegistry(reg);

		reg.put(IMAGE_VD_ICON, getImageDescriptor(DEFAULT_ICON_PATH + "VD.png")); //$NON-NLS-1$
		reg.put(IMAGE_REFRESH, getImageDescriptor(DEFAULT_ICON_PATH + "refresh.gif")); //$NON-NLS-1$
		reg.put(IMAGE_PROJECT, getImageDescriptor(DEFAULT_ICON_PATH + "prj_obj.gif")); //$NON-NLS-1$
		reg.put(IMAGE_TEST, getImageDescriptor(DEFAULT_ICON_PATH + "test.gif")); //$NON-NLS-1$
		reg.put(IMAGE_RUN_ALL, getImageDescriptor(DEFAULT_ICON_PATH + "run_exc.gif")); //$NON-NLS-1$
		reg.put(IMAGE_RUN_SELECTED, getImageDescriptor(DEFAULT_ICON_PATH + "run_selected.gif")); //$NON-NLS-1$
		reg.put(IMAGE_TRASH, getImageDescriptor(DEFAULT_ICON_PATH + "trash.gif")); //$NON-NLS-1$
		reg.put(IMAGE_MAPPING, getImageDescriptor(DEFAULT_ICON_PATH + "OneToOneMapping.gif")); //$NON-NLS-1$
	}
}
