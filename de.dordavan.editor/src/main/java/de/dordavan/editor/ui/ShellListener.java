package de.dordavan.editor.ui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Listens to the main window: the other workbench windows are iconified and restored with it.
 */
public class ShellListener extends ShellAdapter {

	public void shellIconified(ShellEvent e) {
		setOtherWindowsMinimized(e, true);
	}

	public void shellDeiconified(ShellEvent e) {
		setOtherWindowsMinimized(e, false);
	}

	private void setOtherWindowsMinimized(ShellEvent e, boolean minimized) {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			if (window.getShell() != e.widget) {
				window.getShell().setMinimized(minimized);
			}
		}
	}
}
