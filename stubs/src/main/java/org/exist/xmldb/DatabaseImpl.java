package org.exist.xmldb;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.exist.storage.BrokerPool;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XQueryService;

/**
 * Stand-in for eXist's embedded database, 1.x API: properties "configuration" (a conf.xml, see BrokerPool) and
 * "create-database". Collections are folders below the data folder. The collections it hands out are their own
 * XQuery service, and that runs no query (eXist's query engine is not rebuilt): it appends each one to query.log
 * in the data folder and answers with no resources.
 */
public class DatabaseImpl implements Database {
	private final Properties properties = new Properties();

	public String getName() {
		return "exist";
	}

	public String[] getNames() {
		return new String[] { getName() };
	}

	public Collection getCollection(String uri, String user, String password) throws XMLDBException {
		File dataDir = BrokerPool.start(new File(getProperty("configuration")), Boolean.parseBoolean(getProperty("create-database")));
		String path = URI.create(uri).getPath();
		if (!new File(dataDir, path).isDirectory()) {
			return null;
		}
		return (Collection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Collection.class, XQueryService.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return path;
					case "getService":
						return proxy;
					case "query":
						log(new File(dataDir, "query.log"), (String) args[0]);
						return null;
					case "isOpen":
						return true;
					case "close":
						return null;
					}
					throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED, method.getName());
				});
	}

	private static void log(File file, String query) throws XMLDBException {
		try {
			Files.write(file.toPath(), (query + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e);
		}
	}

	public boolean acceptsURI(String uri) {
		return uri.startsWith("xmldb:exist:") || uri.startsWith("exist:");
	}

	public String getConformanceLevel() {
		return "0";
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}
}
