package org.exist.storage;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

/**
 * Stand-in for eXist's broker pool: it holds the data folder of the database that DatabaseImpl started, as the
 * db-connection element of its conf.xml names it (attribute "files", relative to conf.xml).
 */
public class BrokerPool {
	private static File dataDir;

	public static File start(File configuration, boolean create) throws XMLDBException {
		try {
			Element connection = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configuration)
					.getElementsByTagName("db-connection").item(0);
			File dir = new File(configuration.getAbsoluteFile().getParentFile(), connection.getAttribute("files"));
			if (create) {
				new File(dir, "db").mkdirs();
			}
			if (!dir.isDirectory()) {
				throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "No database at " + dir);
			}
			dataDir = dir;
			return dir;
		} catch (XMLDBException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Can't read " + configuration, e);
		}
	}

	public static File getDataDir() throws XMLDBException {
		if (dataDir == null) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "The database is not started");
		}
		return dataDir;
	}

	public static void stopAll(boolean killed) {
		dataDir = null;
	}
}
