package org.mozilla.interfaces;

/**
 * Stand-in for JavaXPCOM's nsIDOMWindow, with only the member this project calls. de.dordavan.stubs.XPCOMBrowser
 * answers it from the page that SWT's WebKit shows.
 */
public interface nsIDOMWindow {
	public nsIDOMDocument getDocument();
}
