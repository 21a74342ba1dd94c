/*
 * Converts the data in the database at path: replaces path/conf.xml with the bundle's
 * conf_1_1_7/conf.xml, starts embedded eXist from it, and runs bundled XSLT stylesheets over the
 * images, sources and works collections. Each result is stored back under its id. The constructor
 * drives the steps: startDatabase supplies the root collection that transformAllData queries
 * through, and the finally block stops all broker pools whether or not a step threw. The
 * stylesheets are staged in a temporary /db/temp collection that the last query removes.
 */
package de.dordavan.editor.update.update_1_1_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.exist.storage.BrokerPool;
import org.exist.xmldb.DatabaseImpl;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XQueryService;

public class UpdateData_1_1_7 {
	/**
	 * Platform separator used to build the conf and script paths.
	 */
	private final String fsep = System.getProperty("file.separator");

	
	public UpdateData_1_1_7(String path) throws XMLDBException, IOException, CoreException {
		IFileSystem fileSystem = EFS.getLocalFileSystem();
		
		try {
			// Turns the bundle entry into a file: URL so the conf can be read as a local File.
			URL url = FileLocator.toFileURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("conf_1_1_7/conf.xml"), Collections.EMPTY_MAP));
			IFileStore confDir = fileSystem.getStore(new Path(url.getPath()));
			File conf = confDir.toLocalFile(EFS.NONE, null);
			File oldConf = new File(path + fsep + "conf.xml");
			oldConf.delete();
			// Copy errors are printed only and do not stop the steps that follow.
			copyfile(conf, oldConf);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		// This runs even if the conf copy above failed, using whatever conf.xml is then at path. Its
		// failures are thrown to the caller.
		try {
			//start database
			Collection rootCollection = startDatabase(path + fsep + "conf.xml");
			
			//get data-transformation scripts
			URL url = FileLocator.toFileURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("Scripts_1_1_7"), Collections.EMPTY_MAP));
			// The scripts folder is resolved to a local directory so its stylesheets can be
			// addressed by file URI.
			IFileStore scriptsStore = fileSystem.getStore(new Path(url.getPath()));
			File scriptsDir = scriptsStore.toLocalFile(EFS.NONE, null);
			
			//Transform
			transformAllData(rootCollection, scriptsDir);
		} finally {
			//stop db
			BrokerPool.stopAll(true);
		}
	}

	/**
	 * Each step is a separate XQuery through the root collection's XQueryService. The order
	 * matters: the transform queries read the stylesheets from /db/temp, which the earlier queries
	 * create and fill. The final query drops /db/temp. An XMLDBException from any query stops the
	 * sequence before that removal.
	 */
	private void transformAllData(Collection rootCollection, File scriptsDir) throws IOException, XMLDBException {
		XQueryService xquery = (XQueryService) rootCollection.getService("XQueryService", "1.0");

		//create temporary collection
		xquery.query("xmldb:create-collection('/db', 'temp')");
		
		//copy transformation scripts in temporary collection
		xquery.query("xmldb:store('/db/temp', 'Images.xsl', xs:anyURI('" + new File(scriptsDir.getAbsolutePath() + fsep + "Transformation_DordavanEditor_2010-08_2011_02_images.xsl").toURI() + "'))");
		
		// Each stylesheet is loaded from a file: URI built by File.toURI and stored under a short
		// name, here Sources.xsl; the transform queries refer to these names.
		xquery.query("xmldb:store('/db/temp', 'Sources.xsl', xs:anyURI('" + new File(scriptsDir.getAbsolutePath() + fsep + "Transformation_DordavanEditor_2010-08_2011_02_sources.xsl").toURI() + "'))");				
		
		xquery.query("xmldb:store('/db/temp', 'Works.xsl', xs:anyURI('" + new File(scriptsDir.getAbsolutePath() + fsep + "Transformation_DordavanEditor_2010-08_2011_02_works.xsl").toURI() + "'))");

		//Transform
		StringBuffer sb = new StringBuffer();
		// The default namespace makes /image match only image roots in that namespace. Each output
		// is stored as its root's id plus .xml in the same collection, e.g. id a1 gives a1.xml,
		// overwriting any document of that name.
		sb.append("declare default element namespace \"http://www.dordavan.de/ns/image\";   \n");
		sb.append("let $transform := doc('/db/temp/Images.xsl')   \n");
		sb.append("return   \n");
		sb.append("for $input in collection('/db/contents/images')/image/root()   \n");
		sb.append("return   \n");
		sb.append("xmldb:store('/db/contents/images', concat($input/image/@id, '.xml'), transform:transform($input, $transform, ()))   \n");

		xquery.query(sb.toString());
		
		sb = new StringBuffer();
		sb.append("declare default element namespace \"http://www.dordavan.de/ns/mei\";   \n");
		sb.append("let $transform := doc('/db/temp/Sources.xsl')   \n");
		sb.append("return   \n");
		sb.append("for $input in collection('/db/contents/sources')/mei/root()   \n");
		sb.append("return   \n");
		// Unlike images and works, the name comes from the id of a descendant source element
		// rather than from the root.
		sb.append("xmldb:store('/db/contents/sources', concat($input//source/@id, '.xml'), transform:transform($input, $transform, ()))   \n");

		xquery.query(sb.toString());
		
		sb = new StringBuffer();
		sb.append("declare default element namespace \"http://www.dordavan.de/ns/mei\";   \n");
		sb.append("let $transform := doc('/db/temp/Works.xsl')   \n");
		sb.append("return   \n");
		// Works documents are those rooted at meicorpus and are named after that root's id.
		sb.append("for $input in collection('/db/contents/works')/meicorpus/root()   \n");
		sb.append("return   \n");
		sb.append("xmldb:store('/db/contents/works', concat($input/meicorpus/@id, '.xml'), transform:transform($input, $transform, ()))\t   \n");

		xquery.query(sb.toString());
				
		//remove temporary collection
		xquery.query("if(collection('/db/temp')) then xmldb:remove('/db/temp') else()");
	}

	/**
	 * Same setup as a plain start, but the root collection is returned because every
	 * transformation query runs through its XQueryService.
	 */
	private Collection startDatabase(String pathToConf) throws XMLDBException {
		//intitialization and start db
		Database database;
		database = new DatabaseImpl();
		database.setProperty("create-database", "true");
		database.setProperty("configuration", pathToConf);
		DatabaseManager.registerDatabase(database);
		
		return DatabaseManager.getCollection("xmldb:exist:///db", "admin", "");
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
}
