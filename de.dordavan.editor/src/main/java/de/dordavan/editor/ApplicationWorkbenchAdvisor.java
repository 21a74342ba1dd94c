package de.dordavan.editor;

import de.dordavan.editor.command.ClearCacheHandler;
import de.dordavan.editor.update.Updater;
import de.dordavan.editor.utils.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.service.prefs.Preferences;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
    
	/**
	 * Perspective opened in new windows.
	 */
	private static final String PERSPECTIVE_ID = "de.dordavan.editor.Perspective";

	//File to check if server is already running
	private File lockFile;
	
	//Dialog to warn user if lockFile is present
	private MessageDialog lockedDBDialog;
	
	//Boolean to indicate if lockfile should be deleted or not
	private boolean deleteLockFile = true;
	
	// The 4.x workbench calls no saveState or restoreState of the advisors: their mementos are kept in the
	// persisted state of the application model and of each window under this key.
	private static final String MEMENTO = "de.dordavan.editor.memento";
	
	static IMemento readMemento(Map<String, String> persistedState) {
		try {
			String memento = persistedState.get(MEMENTO);
			return memento == null ? null : XMLMemento.createReadRoot(new StringReader(memento));
		} catch (WorkbenchException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	static void writeMemento(Map<String, String> persistedState, Function<IMemento, IStatus> saveState) {
		XMLMemento memento = XMLMemento.createWriteRoot("memento");
		saveState.apply(memento);
		StringWriter writer = new StringWriter();
		try {
			memento.save(writer);
			persistedState.put(MEMENTO, writer.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }
    
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }
    
    /**
     * With save and restore on, saveState and restoreState below carry state between sessions.
     */
    public void initialize(IWorkbenchConfigurer confiugrer)
    {
        super.initialize(confiugrer);
        //remember open windows
        confiugrer.setSaveAndRestore(true);
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#preStartup()
     */
    public void preStartup()
    {
    	IMemento memento = readMemento(PlatformUI.getWorkbench().getService(MApplication.class).getPersistedState());
    	if (memento != null) {
    		restoreState(memento);
    	}
    	
    	//configure lock folder for local server
    	String dordavanPath = Configuration.getConfigPath("");
    	// This lock file marks a running instance. preShutdown removes it only when deleteLockFile
    	// is still true.
    	lockFile = new File(dordavanPath + "/lock.txt");
    	
    	// Button 1 (the second label) continues despite the lock and is also the default button.
    	// Any other result closes the workbench and keeps the lock file.
    	lockedDBDialog = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.ApplicationWorkbenchAdvisor_3, null,
        		Messages.ApplicationWorkbenchAdvisor_4, MessageDialog.ERROR, new String[] {Messages.ApplicationWorkbenchAdvisor_0, Messages.ApplicationWorkbenchAdvisor_6}, 1);
    	try {
    		if(!lockFile.exists()){

    			lockFile.createNewFile();
   
    		}else{
    			if(lockedDBDialog.open() != 1){
    				deleteLockFile = false;
    				// The 4.x workbench can only be closed once it has started.
    				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
    					public void run() {
    						PlatformUI.getWorkbench().close();
    					}
    				});
    			}
    		}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        //test if program is updated
        if (Updater.checkForUpdate(Activator.getDefault().getBundle().getVersion())) {
        	System.out.println("updated");
		}
        
        // Every contribution to de.dordavan.editor.startPlugin is created from its "class" attribute
        // and started. If one fails, it is logged and the rest still start.
        final IExtensionRegistry reg = Platform.getExtensionRegistry();

        for (final IConfigurationElement element : reg.getConfigurationElementsFor("de.dordavan.editor.startPlugin")) {
           try {
              final IStartablePlugin plugin = (IStartablePlugin) element.createExecutableExtension("class");
              plugin.start();
						} catch (CoreException e) {
							e.printStackTrace();
						}
         }
        
        super.preStartup();
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#postStartup()
     */
    public void postStartup() {
    	// Retrieve the preference node we're interested in
    	Preferences prefs = new ConfigurationScope().getNode(Activator.PLUGIN_ID);
		// Clears the resetSettings flag once the workbench has started.
		prefs.putBoolean("resetSettings", false);
		
	}
    
    /**
     * A dirty page in any window leads to a confirmation. A save in progress in any window blocks
     * shutdown.
     */
    public boolean preShutdown() {
    	boolean dirty = false;
    	boolean saving = false;
    	writeMemento(PlatformUI.getWorkbench().getService(MApplication.class).getPersistedState(), this::saveState);
    	for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows()) {
    		// Set by ApplicationWorkbenchWindowAdvisor.postWindowCreate. Windows without it are
    		// ignored.
    		Object data = workbenchWindow.getShell().getData("ApplicationWorkbenchWindowAdvisor");
    		if (data instanceof ApplicationWorkbenchWindowAdvisor) {
    			dirty |= ((ApplicationWorkbenchWindowAdvisor)data).isDirty();
    			saving |= ((ApplicationWorkbenchWindowAdvisor)data).isSaving();
    			writeMemento(((ApplicationWorkbenchWindowAdvisor)data).getPersistedState(), ((ApplicationWorkbenchWindowAdvisor)data)::saveState);
    		}
    	}
    	boolean shutdown;
    	if (saving) {
    		shutdown = false;
    	} else if (dirty) {
    		shutdown = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.ApplicationWorkbenchAdvisor_13, Messages.ApplicationWorkbenchAdvisor_14);
    	} else {
    		shutdown = super.preShutdown();
    	}
        // check if lockFile should be removed or not: only when the program ends
    	if (shutdown && lockFile.exists() && deleteLockFile){
    		lockFile.delete();
    	}
    	return shutdown;
    }
    
    public IStatus restoreState(IMemento memento) 
    {
    	// A saved previous session means this is not a first run, so postWindowCreate does not
    	// pick the main window itself. The window memento marks it instead.
    	if(memento.getBoolean("de.dordavan.editor.saved") != null && memento.getBoolean("de.dordavan.editor.saved"))
    	{
    		Activator.getDefault().firstTimeRunning = false;
    	}
    	
    	if(memento.getBoolean("de.dordavan.editor.clearCache") != null 
    		&& memento.getBoolean("de.dordavan.editor.clearCache"))
    	{
    		//if clear cache was set to true in earlier session, the cache is cleared now
    		try {
				// Called without an event; a failure is ignored and startup continues.
				new ClearCacheHandler().execute(null);
			} catch (ExecutionException e) {
			}
    	}
    	
    	return super.restoreState(memento);
    }
    
    public IStatus saveState(IMemento memento) 
    {
    	// Read back by restoreState in the next session.
    	memento.putBoolean("de.dordavan.editor.saved", true);
    	
    	memento.putBoolean("de.dordavan.editor.clearCache", Activator.getDefault().isClearCacheOnStart());
    	
    	return super.saveState(memento);
    }
}
