package de.dordavan.editor.update.update_1_1_1;

import de.dordavan.editor.IStartablePlugin;
import de.dordavan.editor.utils.Configuration;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Contributed to de.dordavan.editor.startPlugin: when a backup waits in the local database folder, it is restored
 * and then migrated to the data of 1.1.7; a failed migration is logged as an error.
 */
public class UpdateStarter implements IStartablePlugin {

	public void start() {
		String dbPath = Configuration.getConfigPath("");
		File backup = new File(dbPath, "db" + File.separator + "__contents__.xml");
		if (backup.exists()) {
			new RestoreDB(dbPath);
			// RestoreDB keeps a backup that it could not restore, and it is tried again at the next start.
			if (!backup.exists()) {
				try {
					new UpdateData_1_1_7(dbPath);
				} catch (Exception e) {
					Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
							"The restored data could not be migrated", e));
				}
			}
		}
	}
}
