/*
 * Wraps the list of servers shown in the table and keeps the most recently constructed model
 * reachable through getInstance(), which the editing support uses to switch the active server.
 */
package de.dordavan.editor.ui.preferencepages.tables;

import de.dordavan.editor.ServerWrapper;

import java.util.List;

public class ServerModel {
	private List<ServerWrapper> serverWrappers;

	private static ServerModel instance;
	
	public ServerModel(List<ServerWrapper> serverWrappers) {
		this.serverWrappers = serverWrappers;
		instance = this;
	}

	public List<ServerWrapper> getData() {
		return serverWrappers;
	}
	
	public static ServerModel getInstance(){
		return instance;
	}
	
	public void setActiveServer(ServerWrapper server){
		// Entries equal to the given server become active; all others are deactivated.
		for(int i=0; i<serverWrappers.size(); i++){
			if(serverWrappers.get(i).equals(server))
				serverWrappers.get(i).setActive(true);
			else
				serverWrappers.get(i).setActive(false);
		}
	}
	
}
