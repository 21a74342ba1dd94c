package de.dordavan.editor.update.update_1_1_1;

import de.dordavan.editor.IStartablePlugin;
import de.dordavan.editor.utils.Configuration;

import java.io.File;

/**
 * Contributed to de.dordavan.editor.startPlugin: when a backup waits in the local database folder, it is restored
 * and then migrated to the data of 1.1.7.
 */
public class UpdateStarter implements IStartablePlugin {

	public void start() {
		String dbPath = Configuration.getConfigPath("");
		if (new File(dbPath, "db" + File.separator + "__contents__.xml").exists()) {
			new RestoreDB(dbPath);
			new UpdateData_1_1_7(dbPath);
		}
	}
}
