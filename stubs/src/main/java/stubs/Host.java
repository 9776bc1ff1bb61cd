package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the server that hosts the bundle: starts Equinox with the Eclipse platform bundles
 * found on the class path, this project's bundle (the folder holding this class) and each bundle
 * folder named on the command line. javax.servlet, org.apache.http, net.oauth and org.eclipse.jetty
 * come from the class path. Usage: Host [bundle folders]
 */
public class Host {

	public static void main(String[] args) throws Exception {
		start(args).waitForStop(0);
	}

	public static Framework start(String... bundleFolders) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("osgi.parentClassloader", "app");
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, 
				"javax.servlet,javax.servlet.*,org.apache.http,org.apache.http.*,net.oauth,net.oauth.*,org.eclipse.jetty.*");
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = new File(entry).getName();
			if (name.startsWith("org.eclipse.") && !name.startsWith("org.eclipse.osgi-")) {
				bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
			}
		}
		bundles.add(context.installBundle("reference:" + Host.class.getProtectionDomain().getCodeSource().getLocation()));
		for (String folder : bundleFolders) {
			bundles.add(context.installBundle("reference:" + new File(folder).getAbsoluteFile().toURI()));
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return framework;
	}
}
