/*
 * Runs as a bundle activator inside the editor process and starts a thread that waits for the main
 * thread's SWT display, then calls, by reflection, the no-argument method that the dordavan.test
 * property names. Each scenario drives the UI from that thread. ui and act run code synchronously
 * on the display thread and rethrow its exceptions. press and menu fire Selection events
 * asynchronously, so a modal dialog they open does not block the driver. pages and dialog poll
 * every 100 ms, up to 300 times, for windows to appear. Findings go to standard output as RESULT
 * lines for EditorTest; any throwable prints an error result and exits with code 1.
 */
package de.dordavan.editor.tests;

import de.dordavan.editor.Activator;
import de.dordavan.editor.ServerWrapper;
import de.dordavan.editor.utils.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.UISynchronizer;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Runs inside the program that EditorTest starts. Its thread plays the scenario that the system property
 * dordavan.test names through the windows, menus and dialogs as a user would, and prints what it sees as
 * "RESULT name=value" lines.
 */
public class Driver implements BundleActivator {
	/**
	 * Kept for the start scenario, which looks up the registered p2 Policy service through it.
	 */
	private BundleContext context;
	/**
	 * Set by ready on the display's own thread; every widget helper goes through it, so no
	 * scenario may run before ready has returned true.
	 */
	private Display display;

	public void start(BundleContext context) {
		this.context = context;
		String scenario = System.getProperty("dordavan.test");
		// The SWT display belongs to the thread named main, so it is found through that thread;
		// get() throws here, before the driver thread exists, if no such thread is running.
		Thread main = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("main")).findFirst().get();
		new Thread(() -> {
			try {
				// The workbench holds back the runnables of other threads while it starts, as long as the lock
				// dialog is open too.
				UISynchronizer.overrideThread.set(Boolean.TRUE);
				// A display that is still being made throws.
				while (!ready(Display.findDisplay(main))) {
					Thread.sleep(100);
				}
				// A scenario is a package-private no-argument method of this class; an unknown
				// name throws NoSuchMethodException and ends the process below with exit code 1.
				getClass().getDeclaredMethod(scenario).invoke(this);
			} catch (Throwable e) {
				e.printStackTrace();
				// Exceptions thrown by a scenario arrive wrapped in InvocationTargetException, so
				// the printed stack trace shows the real cause further down.
				result("error", e);
				System.exit(1);
			}
		}).start();
	}

	public void stop(BundleContext context) {
	}

	/**
	 * findDisplay gives null until the display exists, and syncExec on it then throws a
	 * NullPointerException that counts as not ready; a successful syncExec also stores the display
	 * for all later calls.
	 */
	private boolean ready(Display display) {
		try {
			display.syncExec(() -> this.display = display);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Checks the first start on a fresh home: page URL and layout, lock file, icons, p2 policy,
	 * database connection, cookie clearing and a second window, then exits through the menu.
	 */
	void start() throws Exception {
		Shell main = pages(1).get(0);
		Browser browser = ui(() -> browser(main));
		String url = ui(browser::getUrl);
		result("url", url);
		// Image bounds are width 13 in the test, and the third value shows whether getImage hands
		// out the same Image object twice.
		result("fills", ui(() -> browser.getBounds().equals(main.getClientArea())));
		act(() -> main.setSize(1000, 700));
		Thread.sleep(500);
		// Equal bounds alone would also hold if neither size changed; a width above 900 shows that
		// the browser grew with the 1000-pixel shell.
		result("fillsAfterResize", ui(() -> browser.getBounds().equals(main.getClientArea()) && browser.getSize().x > 900));
		result("lock", new File(Configuration.getConfigPath("lock.txt")).exists());
		Activator activator = Activator.getDefault();
		result("images", ui(() -> activator.getImage("checked.gif").getBounds().width + " " + activator.getImage("unchecked.gif").getBounds().width
				+ " " + (activator.getImage("checked.gif") == activator.getImage("checked.gif"))));
		result("policy", context.getService(context.getServiceReference(Policy.class)).getClass().getName());
		// With only an inactive server, the test expects the connection to be null; resetting the
		// preference to its default then yields an open one.
		activator.setServersPreference(List.of(new ServerWrapper(false, "Inactive", "http://localhost:8080", "admin", "")));
		result("noDatabase", activator.getDatabaseConnection());
		activator.getPreferenceStore().setToDefault(Activator.SERVERS_PREFERENCE);
		result("database", activator.getDatabaseConnection().isOpen());

		act(() -> Browser.setCookie("session=1", url));
		result("cookie", ui(() -> Browser.getCookie("session", url)));
		menu(main, "Window", "Clear Cache");
		Thread.sleep(500);
		result("cookieCleared", ui(() -> Browser.getCookie("session", url)));
		// The test looks for this setting in the saved workbench.xmi after the program exits.
		activator.setClearCacheOnStart(true);

		menu(main, "Window", "Open in New Window");
		Shell other = pages(2).get(1);
		// The ShellListener count marks the main window, so the test expects "1 0".
		result("listeners", ui(() -> shellListeners(main) + " " + shellListeners(other)));
		// The page=2 query is what the restore scenario of the next start expects to see again in
		// the second window.
		act(() -> browser(other).setUrl(url + "?page=2&appVersion=9"));
		Thread.sleep(1000);
		// Waits until both windows show a loaded page again before exiting.
		pages(2);
		menu(main, "File", "Exit");
	}

	/**
	 * Runs on a start that follows a saved session and lists each window's URL, with " main" added
	 * for the window that has the ShellListener.
	 */
	void restore() throws Exception {
		// pages(1) returns as soon as one window is shown, so this pause gives the other restored
		// windows time to appear.
		Thread.sleep(2000);
		List<Shell> shells = pages(1);
		List<String> urls = new ArrayList<String>();
		for (Shell shell : shells) {
			urls.add(ui(() -> browser(shell).getUrl() + (shellListeners(shell) > 0 ? " main" : "")));
		}
		result("windows", urls);
		display.asyncExec(shells.get(0)::close);
	}

	/**
	 * Starts with a lock file present and answers the lock dialog with Go on; the test then
	 * expects the lock file to be gone after the normal exit.
	 */
	void lock() throws Exception {
		press(dialog("Go on"), "Go on");
		menu(pages(1).get(0), "File", "Exit");
	}

	void quit() throws Exception {
		press(dialog("Quit"), "Quit");
	}

	/**
	 * The test runs this twice in one run through the restart: the first pass makes the marker and
	 * restarts, Cancelling once to check that the preferences stay open; the relaunched program
	 * finds the marker and reports restarted.
	 */
	void restart() throws Exception {
		File marker = new File(Configuration.getConfigPath("restarted"));
		if (marker.exists()) {
			result("restarted", true);
			menu(pages(1).get(0), "File", "Exit");
			return;
		}
		marker.createNewFile();
		Shell preferences = preferences(pages(1).get(0));
		press(preferences, "Restart");
		press(dialog("The editor restarts now. Go on?"), "Cancel");
		result("asked", ui(() -> !preferences.isDisposed()));
		press(preferences, "Restart");
		press(dialog("The editor restarts now. Go on?"), "OK");
	}

	/**
	 * Each close is started with asyncExec because it may open a modal question that press must
	 * answer from this thread; the class that mark sets decides whether a question comes.
	 */
	void dirty() throws Exception {
		Shell main = pages(1).get(0);
		menu(main, "Window", "Open in New Window");
		Shell other = pages(2).get(1);
		mark(other, "dirty");
		display.asyncExec(other::close);
		press(dialog("This window has unsaved changes. Close it anyway?"), "No");
		result("dirtyKept", ui(() -> !other.isDisposed()));
		// In the saving state the close is expected to be put off without a question, and the
		// browser to carry closeAfterSave as a marker.
		mark(main, "saving");
		display.asyncExec(main::close);
		Thread.sleep(1000);
		result("savingKept", ui(() -> !main.isDisposed() && "true".equals(browser(main).getData("closeAfterSave"))));
		mark(main, "dirty");
		display.asyncExec(() -> PlatformUI.getWorkbench().close());
		press(dialog("There are unsaved changes. Exit anyway?"), "No");
		result("exitRefused", ui(() -> !main.isDisposed()));
		display.asyncExec(other::close);
		press(dialog("This window has unsaved changes. Close it anyway?"), "Yes");
		Thread.sleep(1000);
		result("dirtyClosed", ui(other::isDisposed));
		// main is still marked dirty, so closing it asks twice: once for the window and once for
		// the exit.
		menu(main, "Window", "Open in New Window");
		pages(2);
		display.asyncExec(main::close);
		press(dialog("This window has unsaved changes. Close it anyway?"), "Yes");
		press(dialog("There are unsaved changes. Exit anyway?"), "Yes");
	}

	/**
	 * Works on the Servers preference page: filtering, adding with validation, sorting, in-place
	 * editing, activating, storing and restoring defaults.
	 */
	void servers() throws Exception {
		Shell main = pages(1).get(0);
		Shell preferences = preferences(main);
		Table table = ui(() -> find(preferences, Table.class).get(0));
		Text filter = ui(() -> find(table.getParent(), Text.class).get(0));
		result("rows", rows(table));
		act(() -> filter.setText("NOMATCH"));
		result("filtered", rows(table));
		// The default row's URL is lower case, so a match here shows that the filter ignores case.
		act(() -> filter.setText("LOCALHOST"));
		result("found", rows(table));
		act(() -> filter.setText(""));

		press(preferences, "Add...");
		Shell add = dialog("Description:");
		press(add, "OK");
		result("addRefused", ui(() -> !add.isDisposed() && !find(add, Text.class).isEmpty() && text(add).contains("Description and URL are required.")));
		List<Text> fields = ui(() -> find(add, Text.class));
		ui(() -> {
			List<Text> entries = new ArrayList<Text>();
			for (Text field : fields) {
				// Only bordered fields count as entries; index 0 is the description, 1 the URL, 2
				// the user (left empty) and 3 the password, shown masked as *** in the table.
				if ((field.getStyle() & SWT.BORDER) != 0) {
					entries.add(field);
				}
			}
			entries.get(0).setText("Second");
			entries.get(1).setText("http://127.0.0.1:8080");
			entries.get(3).setText("abc");
			return null;
		});
		press(add, "OK");
		press(preferences, "Add...");
		press(dialog("Description:"), "Cancel");
		result("added", rows(table));
		// Two Selection events on the column-1 header sort by description and then reverse it; the
		// test expects the second order to equal the unsorted one.
		act(() -> table.getColumn(1).notifyListeners(SWT.Selection, new Event()));
		result("sorted", rows(table));
		act(() -> table.getColumn(1).notifyListeners(SWT.Selection, new Event()));
		result("sortedBack", rows(table));

		// Clicking the description cell opens a Text editor inside the table, and DefaultSelection
		// commits its text as Return would.
		click(table, 0, 1);
		ui(() -> {
			Text editor = find(table, Text.class).get(0);
			editor.setText("Third");
			editor.notifyListeners(SWT.DefaultSelection, new Event());
			return null;
		});
		// Row 1 is the default server, which is active at this point, so its image is the checked
		// one; the click on column 0 of row 0 then moves the check to Third.
		Image checked = ui(() -> table.getItem(1).getImage(0));
		click(table, 0, 0);
		result("edited", rows(table));
		result("active", ui(() -> table.getItem(0).getImage(0) == checked && table.getItem(1).getImage(0) != checked));
		press(preferences, "Apply and Close");
		List<String> stored = new ArrayList<String>();
		for (ServerWrapper server : Activator.getDefault().getServersPreference()) {
			stored.add(server.getDescription() + " " + server.getActive() + " " + server.getPassword());
		}
		result("stored", stored + " " + Activator.getDefault().serverChanged);

		// The reopened page must show the stored rows; Restore Defaults resets only the table, and
		// Cancel leaves the stored servers unchanged.
		Shell again = preferences(main);
		Table defaults = ui(() -> find(again, Table.class).get(0));
		result("again", rows(defaults));
		press(again, "Restore Defaults");
		result("defaults", rows(defaults));
		press(again, "Cancel");
		display.asyncExec(main::close);
	}

	/**
	 * Selects the Servers node as a click would, with the item in the event, since the page reads
	 * it from there; the pause lets the page build.
	 */
	private Shell preferences(Shell main) throws Exception {
		menu(main, "Window", "Preferences");
		Shell preferences = dialog("Preferences");
		ui(() -> {
			for (TreeItem item : find(preferences, Tree.class).get(0).getItems()) {
				if (item.getText().equals("Servers")) {
					item.getParent().setSelection(item);
					item.getParent().notifyListeners(SWT.Selection, event(item));
				}
			}
			return null;
		});
		Thread.sleep(500);
		return preferences;
	}

	private static Event event(Item item) {
		Event event = new Event();
		event.item = item;
		return event;
	}

	/**
	 * A left MouseDown two pixels inside the cell's bounds lets listeners that find the cell from
	 * the point see this row and column.
	 */
	private void click(Table table, int row, int column) throws Exception {
		ui(() -> {
			Event event = new Event();
			table.setSelection(row);
			event.button = 1;
			event.x = table.getItem(row).getBounds(column).x + 2;
			event.y = table.getItem(row).getBounds(column).y + 2;
			table.notifyListeners(SWT.MouseDown, event);
			return null;
		});
		Thread.sleep(300);
	}

	private String rows(Table table) throws Exception {
		Thread.sleep(300);
		return ui(() -> {
			List<String> rows = new ArrayList<String>();
			for (TableItem item : table.getItems()) {
				rows.add(item.getText(1) + "|" + item.getText(2) + "|" + item.getText(3) + "|" + item.getText(4));
			}
			return rows.toString();
		});
	}

	/**
	 * Sets the class of the page's toolbar_save_dirty element, which is how these scenarios put a
	 * window into the dirty or saving state.
	 */
	private void mark(Shell shell, String mark) throws Exception {
		ui(() -> browser(shell).execute("document.getElementById('toolbar_save_dirty').className = '" + mark + "';"));
	}

	/** The windows' shells with their pages shown, the main window's first, once there are count of them. */
	private List<Shell> pages(int count) throws Exception {
		for (int i = 0; i < 300; i++) {
			List<Shell> shells = ui(() -> {
				List<Shell> pages = new ArrayList<Shell>();
				for (Shell shell : display.getShells()) {
					Browser browser = browser(shell);
					// A shell counts only once its browser's page has the toolbar_save_dirty
					// element, so half-loaded pages are skipped.
					if (browser != null && Boolean.TRUE.equals(browser.evaluate("return document.getElementById('toolbar_save_dirty') != null;"))) {
						// The window with the ShellListener goes to index 0 and the others are
						// appended, so shells [other, main] give [main, other].
						pages.add(shellListeners(shell) > 0 ? 0 : pages.size(), shell);
					}
				}
				return pages;
			});
			if (shells.size() >= count) {
				return shells;
			}
			Thread.sleep(100);
		}
		// Reached after about 30 seconds of polling.
		throw new IllegalStateException("fewer than " + count + " pages shown");
	}

	private static Browser browser(Shell shell) {
		List<Browser> browsers = find(shell, Browser.class);
		return browsers.isEmpty() ? null : browsers.get(0);
	}

	/**
	 * The main window is the one whose Iconify listeners include the editor's ShellListener,
	 * matched by class name.
	 */
	private static int shellListeners(Shell shell) {
		int count = 0;
		for (Object listener : shell.getListeners(SWT.Iconify)) {
			if (listener instanceof TypedListener && ((TypedListener) listener).getEventListener().getClass().getName().equals("de.dordavan.editor.ui.ShellListener")) {
				count++;
			}
		}
		return count;
	}

	/** The visible shell that shows text, once it is there. */
	private Shell dialog(String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			Shell shell = ui(() -> {
				for (Shell candidate : display.getShells()) {
					// The newlines make this match a whole line of text(), so "Quit" finds a Quit
					// button but not a label such as "Quit now".
					if (candidate.isVisible() && text(candidate).contains("\n" + text + "\n")) {
						return candidate;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no dialog shows " + text);
	}

	/** The texts of the shell, its labels, buttons and fields, each on a line. */
	private static String text(Composite composite) {
		// The leading newline bounds the first line too; buttons lose their mnemonic ampersand,
		// and since find includes the shell itself, its title is a line as well.
		StringBuilder text = new StringBuilder("\n");
		for (Control control : find(composite, Control.class)) {
			text.append(control instanceof Label ? ((Label) control).getText() : control instanceof Button ? ((Button) control).getText().replace("&", "")
					: control instanceof Text ? ((Text) control).getText() : control instanceof Shell ? ((Shell) control).getText() : "").append("\n");
		}
		return text.toString();
	}

	/**
	 * asyncExec is needed because a button that opens a modal dialog would keep a syncExec from
	 * returning until that dialog closed; the pause lets the dialog appear.
	 */
	private void press(Shell shell, String label) throws Exception {
		Button button = ui(() -> {
			for (Button candidate : find(shell, Button.class)) {
				if (candidate.getText().replace("&", "").equals(label)) {
					return candidate;
				}
			}
			throw new IllegalStateException("no button " + label);
		});
		display.asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
		Thread.sleep(500);
	}

	/** Picks the item at path from the shell's menu bar, as a click would. */
	private void menu(Shell shell, String... path) throws Exception {
		MenuItem item = ui(() -> {
			Menu menu = shell.getMenuBar();
			MenuItem found = null;
			for (String label : path) {
				// Show is sent before the items are read, so items that are made when a menu opens
				// exist; labels lose their ampersand and the accelerator after the tab, and the
				// last match wins.
				menu.notifyListeners(SWT.Show, new Event());
				found = null;
				for (MenuItem candidate : menu.getItems()) {
					if (candidate.getText().replace("&", "").split("\t")[0].equals(label)) {
						found = candidate;
					}
				}
				if (found == null) {
					throw new IllegalStateException("no menu item " + label + " in " + java.util.Arrays.toString(menu.getItems()));
				}
				menu = found.getMenu();
			}
			return found;
		});
		display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
		Thread.sleep(500);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> find(Composite composite, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(composite)) {
			found.add((T) composite);
		}
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			} else if (type.isInstance(child)) {
				found.add((T) child);
			}
		}
		return found;
	}

	/**
	 * syncExec takes a Runnable, so slot 0 carries the value and slot 1 any exception, which is
	 * rethrown on the calling thread.
	 */
	private <T> T ui(Callable<T> call) throws Exception {
		Object[] result = new Object[2];
		display.syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	private void act(Runnable action) throws Exception {
		ui(Executors.callable(action));
	}

	private static void result(String name, Object value) {
		// The value is concatenated, so null prints as "null", which the tests compare as a
		// string.
		System.out.println("RESULT " + name + "=" + value);
	}
}
