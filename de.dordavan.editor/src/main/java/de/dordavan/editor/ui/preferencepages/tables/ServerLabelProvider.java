/*
 * Renders server rows: column 0 shows a checked or unchecked image for the active flag, columns 1
 * to 3 show plain text and column 4 masks the password.
 */
package de.dordavan.editor.ui.preferencepages.tables;

import de.dordavan.editor.Activator;
import de.dordavan.editor.ServerWrapper;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ServerLabelProvider extends LabelProvider implements ITableLabelProvider {
	/**
	 * Images are created once and shared by all instances.
	 */
	private static final Image CHECKED = Activator.getImageDescriptor("checked.gif").createImage(); //$NON-NLS-1$
	private static final Image UNCHECKED = Activator.getImageDescriptor("unchecked.gif").createImage(); //$NON-NLS-1$

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			if(((ServerWrapper)element).getActive()) return CHECKED;
			else return UNCHECKED;
		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		ServerWrapper server = (ServerWrapper)element;
		switch(columnIndex) {
		case 0:
			return null;
		case 1:
			return server.getDescription();
		case 2:
			return server.getUrl();
		case 3:
			return server.getLogin();
		case 4:
			String pw = server.getPassword();
			String temp = ""; //$NON-NLS-1$
			// One asterisk per character, so "abc" shows as "***" and the length stays visible.
			for(int i=0; i<pw.length(); i++){
				temp += "*"; //$NON-NLS-1$
			}
			return temp;
		}
		// Column indices past 4 have no text and raise an exception.
		throw new RuntimeException(Messages.ServerLabelProvider_4);
	}
}
