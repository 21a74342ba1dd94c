/*
 * Hides table rows that do not match a search term, comparing case-insensitively against
 * description, URL and login but not the password.
 */
package de.dordavan.editor.ui.preferencepages.tables;

import de.dordavan.editor.ServerWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ServerFilter extends ViewerFilter{
	
	private String searchString;
	
	public void setSearchText(String text){
		searchString = text.toLowerCase();
	}
	
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// With no term set yet, or an empty one, every row is shown.
		if(searchString==null || searchString.length()==0){
			return true;
		}
		ServerWrapper server = (ServerWrapper) element;
		if(server.getDescription().toLowerCase().contains(searchString)){
			return true;
		}
		if(server.getUrl().toLowerCase().contains(searchString)){
			return true;
		}
		if(server.getLogin().toLowerCase().contains(searchString)){
			return true;
		}
		return false;
	}

}
