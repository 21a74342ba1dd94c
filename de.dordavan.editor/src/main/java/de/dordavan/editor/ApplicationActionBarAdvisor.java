/*
 * Builds the menu bar of a workbench window: makeActions creates the quit, new window and
 * preferences actions from ActionFactory and registers them, and fillMenuBar then places them into
 * the File and Window menus. The workbench calls makeActions before fillMenuBar, so the action
 * fields are set by the time the menus are filled.
 */
package de.dordavan.editor;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * File holds Exit; Window holds New Window, the contributions to its additions group (Clear Cache, from
 * plugin.xml) and Preferences.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction exitAction;
	private IWorkbenchAction newWindowAction;
	private IWorkbenchAction preferencesAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(IWorkbenchWindow window) {
		exitAction = ActionFactory.QUIT.create(window);
		// Registering hands the action to the advisor, which disposes it with the window and binds
		// its key binding.
		register(exitAction);
		newWindowAction = ActionFactory.OPEN_NEW_WINDOW.create(window);
		register(newWindowAction);
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		// The ids M_FILE and M_WINDOW let contributions find these menus.
		MenuManager fileMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_0, IWorkbenchActionConstants.M_FILE);
		MenuManager windowMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_1, IWorkbenchActionConstants.M_WINDOW);
		menuBar.add(fileMenu);
		menuBar.add(windowMenu);
		fileMenu.add(exitAction);
		windowMenu.add(newWindowAction);
		// The additions marker sits between New Window and Preferences, so contributed items
		// appear in that spot.
		windowMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		windowMenu.add(preferencesAction);
	}
}
