/*
 * Preference page that shows the editable server table from ServerSelectionContainer and adds a
 * button that restarts the workbench. On OK it stores the edited server list through the plugin's
 * Activator and sets its serverChanged flag. createContents must run before performOk or
 * performDefaults, because both use the container it creates.
 */
package de.dordavan.editor.ui.preferencepages;

import de.dordavan.editor.Activator;
import de.dordavan.editor.ui.ServerSelectionContainer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class ServersPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	ServerSelectionContainer container;
	
	@Override
	protected Control createContents(Composite parent) {
		container = new ServerSelectionContainer(parent, SWT.NONE);
		Button restartButton = new Button(container.getButtonContainer(), SWT.PUSH);
		restartButton.setText(Messages.ServersPreferencePage_0);
		restartButton.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e){
				if(MessageDialog.openConfirm(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.ServersPreferencePage_1, Messages.ServersPreferencePage_2)){
					PlatformUI.getWorkbench().restart();
				}
			}
		});
		
		FormData restartButtonData = new FormData();
		// Pins the button across the full width at the bottom of the button container with 5-pixel
		// margins; FormData only takes effect if that container uses a FormLayout.
		restartButtonData.bottom = new FormAttachment(100, -5);
		restartButtonData.left = new FormAttachment(0, 5);
		restartButtonData.right = new FormAttachment(100, -5);
		restartButton.setLayoutData(restartButtonData);
		
		return container;
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}
	
	@Override
	public boolean performOk() {
		Activator.getDefault().setServersPreference(container.getServerModel().getData());
		Activator.getDefault().serverChanged = true;
		return super.performOk();
	}
	
	@Override
	protected void performDefaults() {
		// Resetting is left entirely to the container; the superclass default handling is not
		// called.
		container.performDefaults();
	}

}
