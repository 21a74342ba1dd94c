/*
 * Modal dialog that collects description, URL, login and password for a new server and, on OK,
 * wraps them in a ServerWrapper that callers read through getServer() after it closes.
 * createContents fills the title area, createDialogArea builds the labelled fields, and
 * createButtonsForButtonBar adds OK and Cancel buttons whose listeners validate and close.
 */
package de.dordavan.editor.ui.dialogs;

import de.dordavan.editor.ServerWrapper;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddServerDialog extends TitleAreaDialog{
	
	private Text descriptionText;
	private Text urlText;
	private Text loginText;
	private Text passwordText;
	/**
	 * Stays null until OK is pressed with valid input, so a cancelled dialog leaves getServer()
	 * returning null.
	 */
	private ServerWrapper server;

	public ServerWrapper getServer() {
		return server;
	}

	/**
	 * Constructor of AddServerDialog
	 * @param parentShell Parent Shell
	 */
	public AddServerDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The title area exists only once the superclass has built the contents, so title and
		// message are set afterwards.
		Control contents = super.createContents(parent);
		setTitle(Messages.AddServerDialog_0);
		setMessage(Messages.AddServerDialog_1, IMessageProvider.INFORMATION);
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		// Two columns pair each label with its text field, one field per row.
		parent.setLayout(layout);
		
		Label descriptionLabel = new Label(parent, SWT.NONE);
			descriptionLabel.setText(Messages.AddServerDialog_2);
		descriptionText = new Text(parent, SWT.BORDER);
		
		Label urlLabel = new Label(parent, SWT.NONE);
			urlLabel.setText(Messages.AddServerDialog_3);
		urlText = new Text(parent, SWT.BORDER);
		
		Label loginLabel = new Label(parent, SWT.NONE);
			loginLabel.setText(Messages.AddServerDialog_4);
		loginText = new Text(parent, SWT.BORDER);
		
		Label passwordLabel = new Label(parent, SWT.NONE);
			passwordLabel.setText(Messages.AddServerDialog_5);
		passwordText = new Text(parent, SWT.BORDER);
		// Only the display is masked; getText() still returns the typed password.
		passwordText.setEchoChar('*');
		
		return parent;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)(parent.getLayout())).numColumns += 2;
		// The column count was raised by two just before this, so both buttons sit side by side in
		// one row.
		Button okButton = new Button(parent, SWT.PUSH);
		okButton.setText(Messages.AddServerDialog_6);
		okButton.setFont(JFaceResources.getDialogFont());
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Description and URL are required, while login and password may be empty; on
				// failure the dialog stays open and shows an error in the title area.
				if(descriptionText.getText().length()!=0 && urlText.getText().length()!=0){
				server = new ServerWrapper(false, descriptionText.getText(), urlText.getText(), loginText.getText(), passwordText.getText());
				close();
				}
				else{
					setErrorMessage(Messages.AddServerDialog_7);
				}
			}
		});
		Button cancelButton = new Button(parent, SWT.PUSH);
		cancelButton.setText(Messages.AddServerDialog_8);
		cancelButton.setFont(JFaceResources.getDialogFont());
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
	}
}
