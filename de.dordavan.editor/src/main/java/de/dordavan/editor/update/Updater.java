package de.dordavan.editor.update;

import de.dordavan.editor.Activator;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.framework.Version;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class Updater {

	private static final String VERSION_PREFERENCE = "version";

	/**
	 * Says whether version differs from the one stored at the last start (also when none is stored), and stores
	 * it in the configuration scope.
	 */
	public static boolean checkForUpdate(Version version) {
		Preferences prefs = ConfigurationScope.INSTANCE.getNode(Activator.PLUGIN_ID);
		if (version.toString().equals(prefs.get(VERSION_PREFERENCE, null))) {
			return false;
		}
		prefs.put(VERSION_PREFERENCE, version.toString());
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		return true;
	}
}
