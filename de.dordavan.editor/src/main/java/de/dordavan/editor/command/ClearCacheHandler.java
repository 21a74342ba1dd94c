package de.dordavan.editor.command;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.browser.Browser;

/**
 * Clears what the embedded browser keeps for this program: its session cookies. The event is not used, so it may
 * be null.
 */
public class ClearCacheHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Browser.clearSessions();
		return null;
	}
}
