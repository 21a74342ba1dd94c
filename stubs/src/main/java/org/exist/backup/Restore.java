/*
 * Copies each resource listed in a backup's __contents__.xml into a folder under BrokerPool's data
 * folder and recurses into each subcollection; unlike eXist, this stub ignores the user and
 * passwords instead of logging in with them.
 */
package org.exist.backup;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.exist.storage.BrokerPool;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * Stand-in for eXist's restore from a backup folder: each __contents__.xml lists the collection's resources
 * (resource elements) and sub-collections (subcollection elements) by name, and by filename inside the backup.
 * restore copies them into the collection's folder of the running stand-in database (see BrokerPool).
 */
public class Restore {
	private final File contents;
	private final String collection;
	private final DocumentBuilder builder;

	public Restore(String user, String password, String newAdminPassword, File contents, String uri)
			throws ParserConfigurationException, URISyntaxException {
		this.contents = contents;
		this.collection = new URI(uri.replaceFirst("^xmldb:", "")).getPath();
		this.builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public void restore(boolean interactive, Object parent) throws IOException, SAXException, XMLDBException {
		restore(contents, new File(BrokerPool.getDataDir(), collection));
	}

	private void restore(File contents, File target) throws IOException, SAXException {
		target.mkdirs();
		File backup = contents.getParentFile();
		Document list = builder.parse(contents);
		NodeList resources = list.getElementsByTagName("resource");
		for (int i = 0; i < resources.getLength(); i++) {
			Element resource = (Element) resources.item(i);
			Files.copy(new File(backup, fileName(resource)).toPath(), new File(target, resource.getAttribute("name")).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		NodeList collections = list.getElementsByTagName("subcollection");
		for (int i = 0; i < collections.getLength(); i++) {
			Element collection = (Element) collections.item(i);
			restore(new File(new File(backup, fileName(collection)), "__contents__.xml"), new File(target, collection.getAttribute("name")));
		}
	}

	private static String fileName(Element element) {
		return element.hasAttribute("filename") ? element.getAttribute("filename") : element.getAttribute("name");
	}
}
