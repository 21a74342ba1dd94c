/*
 * Localized texts for the preference page, loaded by NLS into the static fields from the bundle
 * named below on class initialization.
 */
package de.dordavan.editor.ui.preferencepages;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.dordavan.editor.ui.preferencepages.messages"; //$NON-NLS-1$
	public static String ServersPreferencePage_0;
	public static String ServersPreferencePage_1;
	public static String ServersPreferencePage_2;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
