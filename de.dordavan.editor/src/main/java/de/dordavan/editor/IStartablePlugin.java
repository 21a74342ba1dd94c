package de.dordavan.editor;

/**
 * Implemented by contributions to de.dordavan.editor.startPlugin; start is called during workbench
 * preStartup.
 */
public interface IStartablePlugin {
	public void start();
}
