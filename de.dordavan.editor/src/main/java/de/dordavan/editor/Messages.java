/*
 * Holds the localized texts of the main package: when the class is first loaded, its static
 * initializer has NLS fill each public static field from the messages bundle.
 */
package de.dordavan.editor;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Each field is filled from the same-named key in this package's messages bundle.
	 */
	private static final String BUNDLE_NAME = "de.dordavan.editor.messages"; //$NON-NLS-1$
	public static String ApplicationActionBarAdvisor_0;
	public static String ApplicationActionBarAdvisor_1;
	public static String ApplicationWorkbenchAdvisor_0;
	public static String ApplicationWorkbenchAdvisor_3;
	public static String ApplicationWorkbenchAdvisor_4;
	public static String ApplicationWorkbenchAdvisor_6;
	public static String ApplicationWorkbenchAdvisor_13;
	public static String ApplicationWorkbenchAdvisor_14;
	public static String ApplicationWorkbenchWindowAdvisor_6;
	public static String ApplicationWorkbenchWindowAdvisor_7;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class is used only through its static fields, so no instance is made.
	 */
	private Messages() {
	}
}
