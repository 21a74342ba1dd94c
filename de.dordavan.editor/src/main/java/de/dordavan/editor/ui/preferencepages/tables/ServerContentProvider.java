/*
 * Supplies table rows by turning the viewer's input, which must be a List of ServerWrapper, into
 * an array; input changes need no bookkeeping.
 */
package de.dordavan.editor.ui.preferencepages.tables;

import de.dordavan.editor.ServerWrapper;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ServerContentProvider implements IStructuredContentProvider{
	
	public Object[] getElements(Object inputElement) {
		List<ServerWrapper> servers = (List<ServerWrapper>) inputElement;
		return servers.toArray();
	}


	public void dispose() {

	}


	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
