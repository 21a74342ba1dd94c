/*
 * Localized text for the tables package; NLS loads it into the static field from the named bundle
 * on class initialization.
 */
package de.dordavan.editor.ui.preferencepages.tables;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.dordavan.editor.ui.preferencepages.tables.messages"; //$NON-NLS-1$
	public static String ServerLabelProvider_4;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
