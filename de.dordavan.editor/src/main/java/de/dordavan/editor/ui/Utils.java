package de.dordavan.editor.ui;

import de.dordavan.editor.ui.browser.DordavanBrowser;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class Utils {

	/**
	 * Lays out what ApplicationWorkbenchWindowAdvisor.createWindowContents put on the shell, as it does: the
	 * browser gets the client area, the cool bar and page composite the full width and no height. The 4.x
	 * workbench makes no cool bar or page composite, so their shell data is null there.
	 */
	public static void resizeShellContents(Shell shell) {
		Rectangle clientArea = shell.getClientArea();
		DordavanBrowser browser = (DordavanBrowser) shell.getData("DordavanBrowser");
		if (browser != null) {
			browser.getBrowser().setBounds(0, 0, clientArea.width, clientArea.height);
		}
		for (String name : new String[] { "DordavanCoolBar", "DordavanPage" }) {
			Control control = (Control) shell.getData(name);
			if (control != null) {
				control.setBounds(0, 0, clientArea.width, 0);
			}
		}
	}
}
