/*
 * Builds each workbench window around an embedded browser that loads the active server's workbench
 * index page. The page's "toolbar_save_dirty" element is read to tell whether the editor has
 * unsaved or in-progress saves, and that state decides whether a window may close. One window is
 * the main window, chosen on first run or restored from its memento. Closing it closes the whole
 * workbench and, after a server change, the other windows too. postWindowCreate must build the
 * contents before restoring state, because the restore schedules a URL load on the browser field.
 */
package de.dordavan.editor;

import de.dordavan.editor.ui.ShellListener;
import de.dordavan.editor.ui.Utils;
import de.dordavan.editor.ui.browser.DordavanBrowser;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.mozilla.interfaces.nsIDOMDocument;
import org.mozilla.interfaces.nsIDOMElement;
import org.mozilla.interfaces.nsIWebBrowser;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
    
	/**
	 * Null unless registerMainWindow was called for this advisor's own window, so the equality
	 * checks hold only in the main window's advisor.
	 */
	private IWorkbenchWindow mainWindow;
	
	private Control page;
	
	private DordavanBrowser browser;
	
	private Control coolBar;
	
    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }
    
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(new Point(800, 600));
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(false);
    }

    /**
     * Reads the class attribute of the page element "toolbar_save_dirty" through the Mozilla DOM.
     * Any failure, such as a missing browser or document, counts as not dirty.
     */
    public boolean isDirty() {
		try {
			nsIWebBrowser webBrowser = (nsIWebBrowser)browser.getBrowser().getWebBrowser();
			nsIDOMDocument doc = webBrowser.getContentDOMWindow().getDocument();
			nsIDOMElement dirty = doc.getElementById("toolbar_save_dirty");
			if (dirty != null && dirty.getAttribute("class").contains("dirty")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Same DOM lookup as isDirty, but looks for "saving" in the class attribute.
     */
    public boolean isSaving() {
		try {
			nsIWebBrowser webBrowser = (nsIWebBrowser)browser.getBrowser().getWebBrowser();
			nsIDOMDocument doc = webBrowser.getContentDOMWindow().getDocument();
			nsIDOMElement dirty = doc.getElementById("toolbar_save_dirty");
			if (dirty != null && dirty.getAttribute("class").contains("saving")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * A dirty window asks the user first. A window that is saving refuses the close and marks the
     * browser widget with "closeAfterSave" data. Other windows then follow the workbench default.
     */
    public boolean preWindowShellClose() {
        if (isDirty()) {
        	// A confirmed close goes on as any other close, so the main window still closes the workbench.
        	if (!MessageDialog.openQuestion(browser.getShell(), Messages.ApplicationWorkbenchWindowAdvisor_6,  Messages.ApplicationWorkbenchWindowAdvisor_7)) {
        		return false;
        	}
        } else if (isSaving()) {
        	browser.getBrowser().setData("closeAfterSave", "true");
        	return false;
        }

    	// The main window returns false itself, because the close is carried out by closing the
    	// workbench.
    	if(this.getWindowConfigurer().getWindow().equals(mainWindow)) {
    		//if the server was changed close all open windows
    		if(Activator.getDefault().serverChanged)
    		{
    			IWorkbenchWindow[] openWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
    			for (int i = 0; i < openWindows.length; i++) {
    				if(!mainWindow.equals(openWindows[i]))
    				{
    					openWindows[i].close();
    				}
    			}
    			//point the browser to the index of the newly active server
    			browser.getBrowser().setUrl(Activator.getDefault().getIndexURL(Activator.getDefault().getActiveServerData()));
    		}
    		//if the mainWindow is closed, close the application
    		PlatformUI.getWorkbench().close();
    		return false;
    	}
    	
        return super.preWindowShellClose();
    }
    
    /**
     * Records whether this is the main window and stores the browser URL without its appVersion
     * parameter.
     */
    public IStatus saveState(IMemento memento) 
    {
    	
    	if(this.getWindowConfigurer().getWindow().equals(mainWindow)) {
    		memento.putBoolean("de.dordavan.editor.mainWindow", true);
    	}
    	
    	String url = browser.getBrowser().getUrl();
    	// E.g. "index.xql?x=1&appVersion=2" becomes "index.xql?x=1", while
    	// "index.xql?appVersion=2" becomes "index.xql?" and the next step trims the "?".
    	url = url.replaceAll("(\\?)?&?appVersion=[^&]+", "$1");
    	if(url.endsWith("?")) {
    		url = url.substring(0,url.length()-1);
    	}
    	memento.putString("de.dordavan.editor.browser.url", url);
    	
    	return super.saveState(memento);
    }
    
    /**
     * The URL is set later on the UI thread, so it applies to the browser created by
     * createWindowContents.
     */
    public IStatus restoreState(final IMemento memento) 
    {
    	if(memento.getBoolean("de.dordavan.editor.mainWindow") != null && memento.getBoolean("de.dordavan.editor.mainWindow"))
    	{
    		registerMainWindow(this.getWindowConfigurer().getWindow());
    	}
    	//restore the browser url asynchronously
    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				final String url = memento.getString("de.dordavan.editor.browser.url");
				browser.getBrowser().setUrl(url);
			}
		});
    	
    	return super.restoreState(memento);
    }
    
    /**
     * Runs createWindowContents, restores this window's memento, then registers the window. Its
     * shell data is read back by ApplicationWorkbenchAdvisor.preShutdown and other code.
     */
    public void postWindowCreate() {
    	// The 4.x workbench never calls createWindowContents itself.
    	createWindowContents(this.getWindowConfigurer().getWindow().getShell());
    	IMemento memento = ApplicationWorkbenchAdvisor.readMemento(getPersistedState());
    	if (memento != null) {
    		restoreState(memento);
    	}
    	
    	// In a session without saved state, the first window created becomes the main window.
    	if(Activator.getDefault().firstTimeRunning)
    	{
    		Activator.getDefault().firstTimeRunning = false;
    		registerMainWindow(this.getWindowConfigurer().getWindow());
    	}
  
    	// Only the main window gets the ShellListener.
    	if(this.getWindowConfigurer().getWindow().equals(mainWindow))
    		addSpecialListeners(this.getWindowConfigurer().getWindow());
    	
    	//Saves every interesting controls
        this.getWindowConfigurer().getWindow().getShell().setData("DordavanBrowser", browser);
        this.getWindowConfigurer().getWindow().getShell().setData("DordavanCoolBar", coolBar);
        this.getWindowConfigurer().getWindow().getShell().setData("DordavanPage", page);
        // Lets ApplicationWorkbenchAdvisor.preShutdown find this advisor from the shell to check
        // dirty and saving state and to write its memento.
        this.getWindowConfigurer().getWindow().getShell().setData("ApplicationWorkbenchWindowAdvisor", this);
    	
        // Utils.resizeShellContents is called on both resize and activation of the shell.
        this.getWindowConfigurer().getWindow().getShell().addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				Widget w = e.widget;
				if (w instanceof Shell) {
					Utils.resizeShellContents((Shell)w);
				}
			}
		});
        this.getWindowConfigurer().getWindow().getShell().addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event e) {
				Widget w = e.widget;
				if (w instanceof Shell) {
					Utils.resizeShellContents((Shell)w);
				}
			}
		});

    }
    
    /**
     * Used with ApplicationWorkbenchAdvisor.readMemento and writeMemento to keep this window's
     * memento in the application model's window state.
     */
    Map<String, String> getPersistedState() {
    	return getWindowConfigurer().getWindow().getService(MWindow.class).getPersistedState();
    }
    
    public void registerMainWindow(IWorkbenchWindow window)
    {
    	mainWindow = window;
    }
    
    private void addSpecialListeners(IWorkbenchWindow window){
    	window.getShell().addShellListener(new ShellListener());
    }
    
    /**
     * Throws if no server is active, since the browser URL is built from the active entry.
     */
    public void createWindowContents(Shell shell) {
    	
    	ServerWrapper server = Activator.getDefault().getActiveServerData();
    	
    	IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
    	
    	// The 4.x configurer makes no menu bar, cool bar, status line or page composite: the workbench's own
    	// controls stay, with its menu bar and its layout, and the browser lies above them.
    	Menu menu = configurer.createMenuBar();
    	if (menu != null) {
    		shell.setMenuBar(menu);
    		shell.setLayout(null);
    	}
    	
        // The color holds a native resource, so it is disposed together with the shell.
        final Color background = new Color(shell.getDisplay(), 204, 204, 204);
        shell.setBackground(background);
        shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				background.dispose();
			}
		});
        Rectangle clientArea = shell.getClientArea();
        
        coolBar = configurer.createCoolBarControl(shell);
        if (coolBar != null) {
        	// The cool bar and page get zero height and the status line zero size, leaving the
        	// browser to fill the client area.
        	coolBar.setBounds(0, 0, clientArea.width, 0);
        	coolBar.setVisible(false);
        }

        Control status = configurer.createStatusLineControl(shell);
        if (status != null) {
        	status.setBounds(0, 0, 0, 0);
        }

        browser = new DordavanBrowser(shell, server.getUrl() + "/workbench/index.xql");
        browser.getBrowser().setBounds(0, 0, clientArea.width, clientArea.height);
        
        page = configurer.createPageComposite(shell);
        if (page != null) {
        	page.setBounds(0, 0, clientArea.width, 0);
        }
    }

}
