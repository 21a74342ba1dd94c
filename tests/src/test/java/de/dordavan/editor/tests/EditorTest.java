/*
 * Launches start.sh as a separate process with the test bundle added, each run on one Driver
 * scenario, and checks its RESULT lines, output and exit code. startTwice runs the start and
 * restore scenarios once on a shared home that holds a prepared backup, and several tests check
 * those two runs. The other tests run in a fresh temporary folder per test, where later runs of
 * the same test see what earlier ones stored.
 */
package de.dordavan.editor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the assembled program with start.sh, as README.md does, on a fresh configuration and workspace, with
 * Driver playing a scenario inside it, and checks what the scenario and the program's files show.
 */
public class EditorTest {
	/**
	 * A new root for each test, so the restore run in the servers test starts from the servers
	 * that the same test stored.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static File home;
	private static Run first;
	private static Run second;
	/**
	 * Read right after the first run, before the second start uses the same workspace.
	 */
	private static boolean clearCacheSaved;

	/** The first start finds a backup in the local database folder; the second starts from the session it left. */
	@BeforeClass
	public static void startTwice() throws Exception {
		home = Files.createTempDirectory("editor").toFile();
		File backup = new File(home, "configuration/db");
		// The resource named images lives in images.xml, so the check on contents/images shows
		// that the backup file is found by filename but stored under name.
		write(new File(backup, "__contents__.xml"), "<collection xmlns=\"http://exist.sourceforge.net/NS/exist\" name=\"/db\">"
				+ "<resource type=\"XMLResource\" name=\"a.xml\" filename=\"a.xml\"/><subcollection name=\"contents\" filename=\"contents\"/></collection>");
		write(new File(backup, "a.xml"), "<a/>");
		write(new File(backup, "contents/__contents__.xml"), "<collection xmlns=\"http://exist.sourceforge.net/NS/exist\" name=\"/db/contents\">"
				+ "<resource type=\"XMLResource\" name=\"images\" filename=\"images.xml\"/></collection>");
		write(new File(backup, "contents/images.xml"), "<image/>");
		first = new Run(home, "start");
		clearCacheSaved = read(new File(home, "workspace/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"))
				.contains("de.dordavan.editor.clearCache=&quot;true&quot;");
		second = new Run(home, "restore");
	}

	@Test
	public void startShowsTheActiveServersPageFillingTheWindow() {
		assertEquals(0, first.exitCode);
		assertTrue(first.output.contains("GET /workbench/index.xql\n"));
		assertEquals("http://localhost:8080/workbench/index.xql", first.results.get("url"));
		assertEquals("true", first.results.get("fills"));
		assertEquals("true", first.results.get("fillsAfterResize"));
	}

	@Test
	public void lockFileIsMadeAtStartRemovedAtExitAndAsksWhenFound() throws Exception {
		assertEquals("true", first.results.get("lock"));
		assertFalse(new File(home, "configuration/lock.txt").exists());

		// A lock file present at start makes the lock dialog appear: Go on continues and removes
		// it at exit, and Quit leaves it in place.
		File lock = new File(folder.newFolder("configuration"), "lock.txt");
		lock.createNewFile();
		Run goOn = new Run(folder.getRoot(), "lock");
		assertEquals(0, goOn.exitCode);
		assertFalse(lock.exists());
		lock.createNewFile();
		Run quit = new Run(folder.getRoot(), "quit");
		assertEquals(0, quit.exitCode);
		assertTrue(lock.exists());
	}

	@Test
	public void serversArePickedFilteredSortedEditedAddedAndStored() throws Exception {
		Run servers = new Run(folder.getRoot(), "servers");
		assertEquals("[Default server|http://localhost:8080|admin|]", servers.results.get("rows"));
		assertEquals("[]", servers.results.get("filtered"));
		assertEquals(servers.results.get("rows"), servers.results.get("found"));
		assertEquals("true", servers.results.get("addRefused"));
		// The added server comes first, its empty user shows as an empty cell and its password as
		// ***.
		assertEquals("[Second|http://127.0.0.1:8080||***, Default server|http://localhost:8080|admin|]", servers.results.get("added"));
		assertEquals("[Default server|http://localhost:8080|admin|, Second|http://127.0.0.1:8080||***]", servers.results.get("sorted"));
		assertEquals(servers.results.get("added"), servers.results.get("sortedBack"));
		assertEquals("[Third|http://127.0.0.1:8080||***, Default server|http://localhost:8080|admin|]", servers.results.get("edited"));
		assertEquals("true", servers.results.get("active"));
		// The stored order differs from the table's, the password is kept in clear, and the
		// trailing true is the activator's serverChanged flag.
		assertEquals("[Default server false , Third true abc] true", servers.results.get("stored"));
		assertEquals(servers.results.get("edited"), servers.results.get("again"));
		assertEquals(servers.results.get("rows"), servers.results.get("defaults"));
		assertEquals(0, servers.exitCode);

		Run next = new Run(folder.getRoot(), "restore");
		// The page URL follows the server that was made active in the previous run.
		assertEquals("[http://127.0.0.1:8080/workbench/index.xql main]", next.results.get("windows"));
	}

	@Test
	public void restartButtonAsksThenRestarts() throws Exception {
		Run restart = new Run(folder.getRoot(), "restart");
		assertEquals("true", restart.results.get("asked"));
		assertEquals("true", restart.results.get("restarted"));
		assertEquals(0, restart.exitCode);
	}

	@Test
	public void unsavedChangesAreAskedForAndASaveInProgressRefusesTheClose() throws Exception {
		Run dirty = new Run(folder.getRoot(), "dirty");
		assertEquals("true", dirty.results.get("dirtyKept"));
		assertEquals("true", dirty.results.get("savingKept"));
		assertEquals("true", dirty.results.get("exitRefused"));
		assertEquals("true", dirty.results.get("dirtyClosed"));
		assertEquals(0, dirty.exitCode);
	}

	@Test
	public void sessionRestoresTheWindowsAndTheirPages() {
		assertEquals("[http://localhost:8080/workbench/index.xql main, http://localhost:8080/workbench/index.xql?page=2]",
				second.results.get("windows"));
	}

	@Test
	public void newWindowHasItsOwnPageAndClosingTheMainWindowEndsTheProgram() {
		assertEquals("1 0", first.results.get("listeners"));
		assertTrue(first.output.contains("GET /workbench/index.xql?page=2&appVersion=9\n"));
		assertEquals(0, second.exitCode);
	}

	@Test
	public void clearCacheClearsTheBrowsersSessionAndIsKeptForTheNextStart() {
		assertEquals("1", first.results.get("cookie"));
		assertEquals("null", first.results.get("cookieCleared"));
		assertTrue(clearCacheSaved);
	}

	@Test
	public void databaseConnectionOpensOnTheActiveServer() {
		assertEquals("null", first.results.get("noDatabase"));
		assertEquals("true", first.results.get("database"));
		assertTrue(first.output.contains("GET /exist/xmlrpc\n"));
	}

	@Test
	public void updateRestoresAndMigratesABackupOnce() throws Exception {
		assertTrue(first.output.contains("\nupdated\n"));
		assertFalse(second.output.contains("\nupdated\n"));
		File data = new File(home, "configuration/data/db");
		assertEquals("<a/>", read(new File(data, "a.xml")).trim());
		// The file name comes from the name attribute "images", not from the filename images.xml.
		assertEquals("<image/>", read(new File(data, "contents/images")).trim());
		assertFalse(new File(home, "configuration/db").exists());
		String queries = read(new File(home, "configuration/data/query.log"));
		assertTrue(queries.startsWith("xmldb:create-collection('/db', 'temp')\n"));
		assertTrue(queries.contains("collection('/db/contents/works')/meicorpus/root()"));
		assertTrue(queries.endsWith("if(collection('/db/temp')) then xmldb:remove('/db/temp') else()\n"));
		// Splitting on the text gives one more part than there are matches, so 1 means
		// create-collection was logged exactly once.
		assertEquals(1, queries.split("xmldb:create-collection").length - 1);

		// b.xml has no filename attribute and no file, so the copy fails; the test expects the
		// backup to stay and no query to have run.
		File broken = new File(folder.getRoot(), "configuration/db/__contents__.xml");
		write(broken, "<collection xmlns=\"http://exist.sourceforge.net/NS/exist\" name=\"/db\"><resource name=\"b.xml\"/></collection>");
		new Run(folder.getRoot(), "restore");
		assertTrue(broken.exists());
		assertFalse(new File(folder.getRoot(), "configuration/data/query.log").exists());
	}

	@Test
	public void imagesComeFromTheIconsFolder() {
		assertEquals("13 13 true", first.results.get("images"));
	}

	@Test
	public void p2PolicyIsRegistered() {
		assertEquals("de.dordavan.editor.DordavanPolicy", first.results.get("policy"));
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** One start of start.sh that ends by itself within two minutes. */
	private static class Run {
		final String output;
		final int exitCode;
		final Map<String, String> results = new HashMap<String, String>();

		Run(File home, String scenario) throws Exception {
			// Merging stderr keeps stack traces and RESULT lines in one output.
			ProcessBuilder builder = new ProcessBuilder(new File("../start.sh").getAbsolutePath()).redirectErrorStream(true);
			builder.environment().put("DORDAVAN_HOME", home.getPath());
			// Adds the test bundle from target/classes, at start level 4 and started, so Driver
			// runs inside the program.
			builder.environment().put("DORDAVAN_BUNDLES", "reference:file:" + new File("target/classes").getAbsolutePath() + "@4:start");
			builder.environment().put("DORDAVAN_VMARGS", "-Ddordavan.test=" + scenario);
			Process process = builder.start();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Drains the output while the process runs, so it cannot stall on a full pipe.
			Thread reader = new Thread(() -> {
				try {
					process.getInputStream().transferTo(bytes);
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			reader.start();
			boolean ended = process.waitFor(2, TimeUnit.MINUTES);
			// Killing the shell process alone would leave its child processes running, so its
			// descendants go first, even after a normal end.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			reader.join(10000);
			output = bytes.toString("UTF-8");
			System.out.println("== " + scenario + "\n" + output);
			// Asserted after printing, so the output of a run that hung is still shown.
			assertTrue(scenario + " did not end", ended);
			exitCode = process.exitValue();
			for (String line : output.split("\n")) {
				if (line.startsWith("RESULT ")) {
					// The key lies between "RESULT " (7 characters) and the first "=", and the
					// value is the rest; for example, "RESULT stored=[Default server false , Third
					// true abc] true" gives the key stored, and a repeated key keeps its last
					// value.
					results.put(line.substring(7, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				}
			}
		}
	}
}
