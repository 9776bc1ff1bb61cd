package net.galbenia.ajax.internal.util;

import java.util.Locale;

import org.eclipse.osgi.service.localization.BundleLocalization;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the web framework's messages: the bundle's localization (OSGI-INF/l10n/bundle).
 */
public class NLSMessages {
	public static String getMessage(Bundle bundle, String key, Locale locale) {
		BundleContext context = bundle.getBundleContext();
		BundleLocalization localization = context.getService(context.getServiceReference(BundleLocalization.class));
		return localization.getLocalization(bundle, locale.toString()).getString(key);
	}
}
