package de.dordavan.editor.utils;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public class Configuration {

	/**
	 * The path of the named entry in the program's own folder, the configuration area, without a trailing
	 * separator; "" gives the folder itself.
	 */
	public static String getConfigPath(String name) {
		return new File(Platform.getConfigurationLocation().getURL().getFile(), name).getAbsolutePath();
	}
}
