package de.dordavan.editor.ui.browser;

/**
 * Prepares the browser engine before the first window. XULRunner can't be had, so the browsers run on SWT's
 * WebKit (de.dordavan.stubs.XPCOMBrowser), also where the Mozilla style or another default type is asked for.
 */
public class MozillaBrowserInitilizer {

	public static void initialize() {
		System.setProperty("org.eclipse.swt.browser.DefaultType", "webkit");
	}
}
