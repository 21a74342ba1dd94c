package org.mozilla.interfaces;

/**
 * Stand-in for JavaXPCOM's nsIDOMElement, with only the member this project calls. de.dordavan.stubs.XPCOMBrowser
 * answers it from the page that SWT's WebKit shows.
 */
public interface nsIDOMElement {
	public String getAttribute(String name);
}
