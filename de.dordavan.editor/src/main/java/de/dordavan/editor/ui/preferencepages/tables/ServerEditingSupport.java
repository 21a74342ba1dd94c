/*
 * Cell editing for the server table: one instance per column picks the editor, reads the current
 * value from a ServerWrapper and writes the edited value back. Column 0 uses a checkbox that makes
 * the row the active server through the shared ServerModel; columns 1 to 4 use text editors.
 */
package de.dordavan.editor.ui.preferencepages.tables;

import de.dordavan.editor.ServerWrapper;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

public class ServerEditingSupport extends EditingSupport {
	private CellEditor editor;
	/**
	 * Fixed at construction; an index outside 0 to 4 gets a text editor, returns null from
	 * getValue and is ignored by setValue.
	 */
	private int column;

	public ServerEditingSupport(ColumnViewer viewer, int column) {
		super(viewer);
		switch(column) {
		case 0:
			editor = new CheckboxCellEditor(null, SWT.CHECK | SWT.READ_ONLY);
			break;
		default:
			// The cast means text columns work only when the viewer is a TableViewer.
			editor = new TextCellEditor(((TableViewer)viewer).getTable());
			break;
		}
		this.column = column;
	}

	protected boolean canEdit(Object element) {
		return true;
	}

	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	protected Object getValue(Object element) {
		ServerWrapper server = (ServerWrapper)element;
		switch(column) {
		case 0:
			return server.getActive();
		case 1:
			return server.getDescription();
		case 2:
			return server.getUrl();
		case 3:
			return server.getLogin();
		case 4:
			return server.getPassword();
		}
		return null;
	}

	protected void setValue(Object element, Object value) {
		ServerWrapper server = (ServerWrapper)element;
		boolean activeStateChanged = false;
		switch(column) {
		case 0:
			// The checkbox value is ignored: clicking always makes this server active and clears
			// the others.
			ServerModel.getInstance().setActiveServer(server);
			activeStateChanged = true;
			break;
		case 1:
			server.setDescription((String)value);
			break;
		case 2:
			server.setUrl((String)value);
			break;
		case 3:
			server.setLogin((String)value);
			break;
		case 4:
			server.setPassword((String)value);
			break;
		}
		// Wenn sich der Aktiv-Status ändert, kann sich sonst noch was geändert haben (s. ServerModel#setActiveServer())
		// --> komplette Tabelle aktualisieren notwendig
		if(activeStateChanged){
			getViewer().refresh();
		}
		else{
			getViewer().update(element, null);
		}
	}
}
