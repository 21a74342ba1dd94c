/*
 * Keeps the plug-in's shared state: the list of database servers, the connection, an image cache
 * and the p2 update policy. The servers are stored in the preference store as one delimited
 * string. setServersPreference writes that string and convert parses it back, and the active entry
 * supplies the index page URL and the xmldb URI. start wipes the workspace .metadata folder when a
 * clear.txt marker is there, then publishes the singleton, sets the default servers value and
 * registers the policy service, which stop unregisters. getImageDescriptor reads the static
 * instance, so it works only between start and stop.
 */
package de.dordavan.editor;

import de.dordavan.editor.ui.browser.MozillaBrowserInitilizer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.exist.eclipse.exception.ConnectionException;
import org.exist.eclipse.internal.RemoteConnection;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	
	// The plug-in ID
	public static final String PLUGIN_ID = "de.dordavan.editor";
	
	// The shared instance
	private static Activator plugin;
	
	public static final String SERVERS_PREFERENCE = "servers";
	/**
	 * Each server entry is five values (active flag, description, URL, login, password) joined by
	 * ';', and entries end with '|'. A delimiter inside a value is swapped for its placeholder on
	 * write and swapped back on read.
	 */
	private static final String PREFERENCE_VALUE_DELIMITER = ";";
	private static final String PREFERENCE_ENTRY_DELIMITER = "|";
	private static final String PREFERENCE_VALUE_DELIMITER_PLACEHOLDER = "%VAL_DEL%";
	private static final String PREFERENCE_ENTRY_DELIMITER_PLACEHOLDER = "%ENTR_DEL%";
	
	/**
	 * Replaces the server URL's scheme in getDBURI, and DB_PATH_ADDITION is appended after it.
	 */
	private static final String DB_URI_SCHEME = "xmldb:exist";
	private static final String DB_PATH_ADDITION = "/exist/xmlrpc";
	
	private static final String INDEX_URL_ADDITION = "/workbench/index.xql";
	
	/**
	 * Stored as the preference default in start, so getDefaultServersPreference parses it into one
	 * active entry whose "-" password reads back as empty.
	 */
	public static final String DEFAULT_SERVER = "true;Default server;http://localhost:8080;admin;-";
	
	/**
	 * Set to false by ApplicationWorkbenchAdvisor.restoreState when a saved session exists, or by
	 * the first window's postWindowCreate; that window then becomes the main window.
	 */
	public boolean firstTimeRunning = true;
	
	/**
	 * Written to the workbench memento on shutdown; on the next start, restoreState runs
	 * ClearCacheHandler when it was true.
	 */
	public boolean clearCacheOnStart = false;
	
	//flag to indicate to close all other windows on closing when user changes server
	public boolean serverChanged = false;
	
	/**
	 * Created lazily by getDatabaseConnection from the server that is active at that first call,
	 * then reused.
	 */
	private RemoteConnection conn;
	
	private BundleContext context;
	
	/**
	 * Set in start and needed by stop, which unregisters it.
	 */
	private ServiceRegistration policyRegistration;
	
	/**
	 * Falls back to the default list when the stored list is empty and returns the first entry
	 * flagged active. It returns null when no entry is active.
	 */
	public ServerWrapper getActiveServerData()
	{
		List<ServerWrapper> serverData = getServersPreference();
		
		if(serverData == null || serverData.size() == 0)
		{
			serverData = getDefaultServersPreference();
			
		}
		
		for (int i = 0; i < serverData.size(); i++) {
			if(serverData.get(i).getActive())
			{
				return serverData.get(i);
			}
		}
		return null;
	}
	
	public String getIndexURL(ServerWrapper server)
	{
		String retVal = "";
		URI uri;
		try {
			uri = new URI(server.getUrl());
			retVal = uri.toString();
			retVal += INDEX_URL_ADDITION;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		
		return retVal;
	}
	
	public String getDBRootURI(ServerWrapper server)
	{
		return getDBURI(server) + "/db";
	}
	
	public String getDBURI(ServerWrapper server)
	{
		String retVal = "";
		URI uri;
		try {
			uri = new URI(server.getUrl());
			
			retVal = uri.toString().replaceFirst(uri.getScheme(), DB_URI_SCHEME);
			retVal += DB_PATH_ADDITION;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		return retVal;
	}
	
	/**
	 * The constructor
	 */
	public Activator() {
	}
	
	public static Activator getDefault() {
		return plugin;
	}
	
	public List<ServerWrapper> getDefaultServersPreference()
	{
		return convert(getPreferenceStore().getDefaultString(SERVERS_PREFERENCE));
		
	}
	
	/**
	 * convert throws on an entry without exactly five values; that failure is reported on stderr
	 * and the defaults are returned instead.
	 */
	public List<ServerWrapper> getServersPreference()
	{
		try {
			return convert(getPreferenceStore().getString(SERVERS_PREFERENCE));
		} catch (RuntimeException e) {
			System.err.println("Exception:\"" + e.getMessage() + "\", Loading default values.");
			return getDefaultServersPreference();
		}
	}
	
	public void setServersPreference(List<ServerWrapper> servers)
	{
		String temp;
		String entry;
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < servers.size(); i++)
		{
			entry = "";
			temp = "" + servers.get(i).getActive();
			temp = temp.replace(PREFERENCE_VALUE_DELIMITER, PREFERENCE_VALUE_DELIMITER_PLACEHOLDER);
			temp = temp.replace(PREFERENCE_ENTRY_DELIMITER, PREFERENCE_ENTRY_DELIMITER_PLACEHOLDER);
			entry += temp + PREFERENCE_VALUE_DELIMITER;
			
			temp = servers.get(i).getDescription();
			temp = temp.replace(PREFERENCE_VALUE_DELIMITER, PREFERENCE_VALUE_DELIMITER_PLACEHOLDER);
			temp = temp.replace(PREFERENCE_ENTRY_DELIMITER, PREFERENCE_ENTRY_DELIMITER_PLACEHOLDER);
			entry += temp + PREFERENCE_VALUE_DELIMITER;
			
			temp = servers.get(i).getUrl();
			temp = temp.replace(PREFERENCE_VALUE_DELIMITER, PREFERENCE_VALUE_DELIMITER_PLACEHOLDER);
			temp = temp.replace(PREFERENCE_ENTRY_DELIMITER, PREFERENCE_ENTRY_DELIMITER_PLACEHOLDER);
			entry += temp + PREFERENCE_VALUE_DELIMITER;
			
			temp = servers.get(i).getLogin();
			temp = temp.replace(PREFERENCE_VALUE_DELIMITER, PREFERENCE_VALUE_DELIMITER_PLACEHOLDER);
			temp = temp.replace(PREFERENCE_ENTRY_DELIMITER, PREFERENCE_ENTRY_DELIMITER_PLACEHOLDER);
			entry += temp + PREFERENCE_VALUE_DELIMITER;
			
			temp = servers.get(i).getPassword();
			temp = temp.replace(PREFERENCE_VALUE_DELIMITER, PREFERENCE_VALUE_DELIMITER_PLACEHOLDER);
			temp = temp.replace(PREFERENCE_ENTRY_DELIMITER, PREFERENCE_ENTRY_DELIMITER_PLACEHOLDER);
			entry += temp + PREFERENCE_ENTRY_DELIMITER;
			
			// Empty values are written as "-", which convert reads back as empty.
			entry = entry.replaceAll("(^|;)(?=[;|])", "$1-");
			if(entry.equals(";;;;" + PREFERENCE_ENTRY_DELIMITER))
				entry = "-";
			buffer.append(entry);
		}
		getPreferenceStore().setValue(Activator.SERVERS_PREFERENCE, buffer.toString());
		
	}
	
	/**
	 * Caches each created image in the plug-in's image registry under its file name, so later
	 * calls return the same instance instead of creating another.
	 */
	public Image getImage(String imageName)
	{
		ImageRegistry reg = getImageRegistry();
		Image result = reg.get(imageName);
		if(result != null)
		{
			return result;
		}
		
		ImageDescriptor temp = getImageDescriptor(imageName);
		result = temp.createImage();
		reg.put(imageName, result);
		return result;
	}
	
	/**
	 * Resolves the name relative to the bundle's "icons/" folder; a malformed URL yields the
	 * missing-image descriptor rather than an exception.
	 */
	public static ImageDescriptor getImageDescriptor(String imageName)
	{
		ImageDescriptor retVal;
		try {
			retVal = ImageDescriptor.createFromURL(new URL(plugin.getBundle().getEntry("/"), new StringBuilder(
					"icons/").append(imageName).toString()));
		} catch (MalformedURLException e) {
			retVal = ImageDescriptor.getMissingImageDescriptor();
		}
		return retVal;
	}
	

	public boolean isClearCacheOnStart() {
		return clearCacheOnStart;
	}

	public void setClearCacheOnStart(boolean clearCacheOnStart) {
		this.clearCacheOnStart = clearCacheOnStart;
	}
	
	/**
	 * This method returns a opened connection to the database specified by the current active server
	 * 
	 * attention! it does not check if the current active database connection is the same as the active server
	 * 
	 * Without an active server and an earlier connection it returns null.
	 */
	public RemoteConnection getDatabaseConnection()
	{
		ServerWrapper server = getActiveServerData();
		if(conn == null)
		{
			if(server == null)
			{
				return null;
			}
			conn = new RemoteConnection("exist", server.getLogin(), server.getPassword(), getDBURI(server));
		}
		// A failed open is only printed, so the returned connection may still be closed.
		if(!conn.isOpen())
		{
			try {
				conn.open();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
		return conn;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		
		this.context = context;
		
		// The marker check runs before super.start, so a marker file makes the whole workspace
		// .metadata tree be deleted before anything else of this plug-in starts.
		IWorkspace work = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = work.getRoot();
		IPath location = root.getLocation();
		
		IPath metadataPath = location.append("/.metadata/");
		IPath clearFilePath = location.append("/.metadata/clear.txt");
		
		File metadataDir = metadataPath.toFile();
		File file = clearFilePath.toFile();
		if(file.exists()){
			deleteDir(metadataDir);
		}
		
		super.start(context);
		plugin = this;
		// Makes getDefaultString return DEFAULT_SERVER, which is the fallback for empty or
		// unreadable server lists.
		getPreferenceStore().setDefault(SERVERS_PREFERENCE, DEFAULT_SERVER);
		
		PlatformUI.getPreferenceStore().putValue("presentationFactoryId", "org.eclipse.ui.examples.presentation.wrappedtabs");
        
		MozillaBrowserInitilizer.initialize();
		
		DordavanPolicy policy = new DordavanPolicy();
		policy.updateForPreferences();
		// Registers the policy under the p2 Policy class name, so p2 update UI lookups of that
		// service get these settings.
		policyRegistration = context.registerService(Policy.class.getName(), policy, null);
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		
		// Closes the shared connection only when it exists and is open; the plug-in instance is
		// cleared afterwards so getDefault returns null after stop.
		if(conn != null && conn.isOpen()){
			conn.close();
		}
		
		policyRegistration.unregister();
		policyRegistration = null;
		
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * Splits on '|' into entries and on ';' into values, unescapes the placeholders and maps "-"
	 * to "". An empty string gives an empty list.
	 */
	private List<ServerWrapper> convert(String preferenceValue) throws RuntimeException
	{
		StringTokenizer entryTtokenizer = new StringTokenizer(preferenceValue, PREFERENCE_ENTRY_DELIMITER);
		
		int tokenCount = entryTtokenizer.countTokens();
		
		String entryToken;
		
		List<ServerWrapper> elements = new ArrayList<ServerWrapper>();
		
		for (int i = 0; i < tokenCount; i++) {
			entryToken = entryTtokenizer.nextToken();
			
			StringTokenizer valueTokenizer = new StringTokenizer(entryToken, PREFERENCE_VALUE_DELIMITER);
			
			// StringTokenizer skips empty tokens, so an entry with a missing or empty value has
			// fewer than five and is rejected.
			if(valueTokenizer.countTokens() != 5)
			{
				throw new RuntimeException("Error while parsing Server prefernces: Illegal entry \"" + entryToken + "\" can not be tokenized.");
			}
			
			String serverData[] = new String[5];
			String temp;
			for(int j = 0; j < serverData.length; j++)
			{
				temp = valueTokenizer.nextToken();
				temp = temp.replace(PREFERENCE_VALUE_DELIMITER_PLACEHOLDER, PREFERENCE_VALUE_DELIMITER);
				temp = temp.replace(PREFERENCE_ENTRY_DELIMITER_PLACEHOLDER, PREFERENCE_ENTRY_DELIMITER);
				// A stored value that is exactly "-" always comes back as empty.
				if(temp.equals("-"))
				{
					temp = "";
				}
				serverData[j] = temp;
			}
			elements.add(new ServerWrapper(Boolean.parseBoolean(serverData[0]), serverData[1], serverData[2], serverData[3], serverData[4]));
		}
		
		return elements;
	}

	/**
	 * Deletes depth-first so each directory is empty before its own delete, and stops with false
	 * at the first child that cannot be removed.
	 */
	private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	public BundleContext getContext() {
		return context;
	}
	
	
}
