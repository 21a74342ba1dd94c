/*
 * Holds localized strings as public static fields, which the static initializer fills once through
 * NLS by matching each field's name to a key in the bundle.
 */
package de.dordavan.editor.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.dordavan.editor.ui.messages"; //$NON-NLS-1$
	/**
	 * A field's name is its key in the bundle, so renaming a field needs the same rename in the
	 * properties file.
	 */
	public static String ServerSelectionContainer_0;
	public static String ServerSelectionContainer_1;
	public static String ServerSelectionContainer_2;
	public static String ServerSelectionContainer_3;
	public static String ServerSelectionContainer_4;
	public static String ServerSelectionContainer_5;
	public static String ServerSelectionContainer_6;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
