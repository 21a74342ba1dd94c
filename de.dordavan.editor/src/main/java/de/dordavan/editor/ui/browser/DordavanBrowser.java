package de.dordavan.editor.ui.browser;

import de.dordavan.stubs.XPCOMBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;

/**
 * The browser of a workbench window. It lies on the shell above the workbench's own controls and opens url.
 * getBrowser().getWebBrowser() gives the page's nsIWebBrowser.
 */
public class DordavanBrowser {

	private final Shell shell;
	private final Browser browser;

	public DordavanBrowser(Shell shell, String url) {
		this.shell = shell;
		browser = new XPCOMBrowser(shell, SWT.MOZILLA);
		browser.moveAbove(null);
		browser.setUrl(url);
	}

	public Browser getBrowser() {
		return browser;
	}

	public Shell getShell() {
		return shell;
	}
}
