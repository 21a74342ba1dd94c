/*
 * Replaces dbPath/conf.xml with the bundle's conf/conf.xml, starts an embedded eXist database
 * configured by it, restores the backup from dbPath/db, and stops the database again. The
 * constructor does all of this in order. The conf copy must come first because runRestore starts
 * the database from the file at dbPath. Copy failures are only printed, so the restore still runs
 * with whatever conf.xml is then present.
 */
package de.dordavan.editor.update.update_1_1_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.exist.backup.Restore;
import org.exist.storage.BrokerPool;
import org.exist.xmldb.DatabaseImpl;
import org.xml.sax.SAXException;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.XMLDBException;

/**
 * Puts the bundled conf.xml into dbPath, restores the backup found in dbPath/db into the database,
 * then deletes dbPath/db if the restore succeeded.
 */
public class RestoreDB {
	/**
	 * Platform separator used to build every path below from dbPath.
	 */
	private final String fsep = System.getProperty("file.separator");

		public RestoreDB(String dbPath) {
			IFileSystem fileSystem = EFS.getLocalFileSystem();
			
			try {
				// Turns the bundle entry into a file: URL so the conf can be read as a local File.
				URL url = FileLocator.toFileURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("conf/conf.xml"), Collections.EMPTY_MAP));
				IFileStore confDir = fileSystem.getStore(new Path(url.getPath()));
				File conf = confDir.toLocalFile(EFS.NONE, null);
				File oldConf = new File(dbPath + fsep + "conf.xml");
				oldConf.delete();
				copyfile(conf, oldConf);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			//start database and restore files
			boolean restored = runRestore(dbPath);
			
			//delete files
			File db = new File(dbPath + fsep + "db");
			// This must run after runRestore, which reads the backup from this directory. A backup that
			// could not be restored is kept.
			if (restored) {
				deleteFiles(db);
			}
		}

		/**
		 * Says whether the backup was restored.
		 */
		private boolean runRestore(String dbPath) {
			// Only a restore call that returns normally gives true; each caught exception is
			// printed and falls through to false. The finally block stops all broker pools on both
			// paths, also after return true.
			try {
				startDatabase(dbPath + fsep + "conf.xml");
				
				try {
					// The backup descriptor __contents__.xml inside dbPath/db drives the restore
					// into the embedded root collection, as user admin with an empty password.
					Restore restore = new Restore("admin", "", "", new File(dbPath + fsep + "db" + fsep + "__contents__.xml"), "xmldb:exist:///db");
					restore.restore(false, null);
					return true;
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			} catch (XMLDBException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				//stop db
				BrokerPool.stopAll(true);
			}
			return false;
		}
		
		/**
		 * Registers an embedded driver that may create the database, using the given conf, then
		 * fetches the root collection and discards it.
		 */
		private void startDatabase(String pathToConf) throws XMLDBException {
			//intitialization and start db
			Database database;
			database = new DatabaseImpl();
			database.setProperty("create-database", "true");
			database.setProperty("configuration", pathToConf);
			DatabaseManager.registerDatabase(database);
			
			DatabaseManager.getCollection("xmldb:exist:///db", "admin", "");
		}
		
		/**
		 * Copies in 1024-byte chunks until read returns -1; errors are printed, not thrown, so the
		 * caller cannot see a failed copy.
		 */
		private void copyfile(File source, File target) {
		    try {
		    	InputStream in = new FileInputStream(source);
		    	OutputStream out = new FileOutputStream(target);

		    	byte[] buf = new byte[1024];
		    	int len;
		    	while ((len = in.read(buf)) > 0) {
		    		out.write(buf, 0, len);
		    	}
		    	in.close();
		    	out.close();
		    } catch (FileNotFoundException ex) {
		    	ex.printStackTrace();
		    } catch (IOException e) {
		     e.printStackTrace();
		    }
		}
		
		/**
		 * Deletes children before their directory, since File.delete does not remove a non-empty
		 * directory; delete results are ignored.
		 */
		private void deleteFiles(File target){
			if (target.isDirectory()) {
				File[] files = target.listFiles();
				for (File f : files) {
					deleteFiles(f);
				}
			}

			target.delete();
		}
}
