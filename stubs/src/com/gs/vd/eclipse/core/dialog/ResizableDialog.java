/*
 * Stand-in for the maker's Eclipse core library (not available here): stores a dialog's bounds in
 * its dialog settings.
 */
package com.gs.vd.eclipse.core.dialog;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Loads and saves dialog bounds.
 */
public final class ResizableDialog {

	private static final String[] KEYS = {"x", "y", "width", "height"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private ResizableDialog() {
	}

	/**
	 * @param settings the dialog's settings
	 * @return the saved bounds, or null when none are saved
	 */
	public static Rectangle loadBounds(IDialogSettings settings) {
		final int[] values = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			try {
				values[i] = settings.getInt(KEYS[i]);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return new Rectangle(values[0], values[1], values[2], values[3]);
	}

	/**
	 * @param settings the dialog's settings
	 * @param bounds the bounds to save
	 */
	public static void saveBounds(IDialogSettings settings, Rectangle bounds) {
		settings.put(KEYS[0], bounds.x);
		settings.put(KEYS[1], bounds.y);
		settings.put(KEYS[2], bounds.width);
		settings.put(KEYS[3], bounds.height);
	}
}
