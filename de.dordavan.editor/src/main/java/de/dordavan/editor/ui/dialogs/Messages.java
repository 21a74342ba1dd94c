/*
 * Holds the localized texts for the dialogs package; NLS fills each public static field from the
 * properties bundle named by BUNDLE_NAME when the class is first initialized, matching fields to
 * keys by name.
 */
package de.dordavan.editor.ui.dialogs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.dordavan.editor.ui.dialogs.messages"; //$NON-NLS-1$
	public static String AddServerDialog_0;
	public static String AddServerDialog_1;
	public static String AddServerDialog_2;
	public static String AddServerDialog_3;
	public static String AddServerDialog_4;
	public static String AddServerDialog_5;
	public static String AddServerDialog_6;
	public static String AddServerDialog_7;
	public static String AddServerDialog_8;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
