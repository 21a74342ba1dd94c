/*
 * Orders table rows by one column, active flag, description, URL or login, and reverses the result
 * when the direction is descending. setColumn picks a new column, or flips the direction when the
 * same column is chosen again.
 */
package de.dordavan.editor.ui.preferencepages.tables;

import de.dordavan.editor.ServerWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class ServerTableSorter extends ViewerSorter {

	private int propertyIndex;
	private static final int DESCENDING = 1;
	/**
	 * 1 means descending and 0 ascending, so 1 - direction toggles between them.
	 */
	private int direction = DESCENDING;

	public ServerTableSorter() {
		this.propertyIndex = 1;
		direction = DESCENDING;
	}

	public void setColumn(int column) {
		if (column == this.propertyIndex) {
			// Same column as last sort; toggle the direction
			this.direction = 1 - this.direction;
		} else {
			// New column; start with a descending sort
			this.propertyIndex = column;
			this.direction = DESCENDING;
		}
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		ServerWrapper r1 = (ServerWrapper) e1;
		ServerWrapper r2 = (ServerWrapper) e2;
		int rc = 0;
		switch (this.propertyIndex) {
		case 0:
			if(r1.getActive() == r2.getActive()){
				rc = 0;
			}
			else{
				// Before the flip, inactive rows sort first, so the default descending order puts
				// active rows on top; the password column falls to default and leaves order
				// unchanged.
				rc = r1.getActive() ? 1 : -1;
			}
			break;
		case 1:
			rc = r1.getDescription().compareTo(r2.getDescription());
			break;
		case 2:
			rc = r1.getUrl().compareTo(r2.getUrl());
			break;
		case 3:
			rc = r1.getLogin().compareTo(r2.getLogin());
			break;
		default:
			rc = 0;
		}

		if (this.direction == DESCENDING) {
			rc = -rc;
		}

		return rc;
	}
}
