package de.dordavan.stubs;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.mozilla.interfaces.nsIDOMElement;
import org.mozilla.interfaces.nsIWebBrowser;

/**
 * Stand-in for SWT's Mozilla browser on XULRunner, which can't be had: a WebKit browser whose getWebBrowser()
 * hands out the JavaXPCOM interfaces of org.mozilla.interfaces (the editor's MozillaBrowserInitilizer makes WebKit
 * the engine). They read the page shown through evaluate, so they must be called on the UI thread.
 */
public class XPCOMBrowser extends Browser {

	public XPCOMBrowser(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public Object getWebBrowser() {
		nsIWebBrowser webBrowser = () -> () -> id -> {
			String element = "document.getElementById('" + id + "')";
			if (!(Boolean) evaluate("return " + element + " != null;")) {
				return null;
			}
			// Like the DOM of XPCOM, a missing attribute reads as the empty string.
			return (nsIDOMElement) name -> (String) evaluate("return " + element + ".getAttribute('" + name + "') || '';");
		};
		return webBrowser;
	}

	@Override
	protected void checkSubclass() {
	}
}
