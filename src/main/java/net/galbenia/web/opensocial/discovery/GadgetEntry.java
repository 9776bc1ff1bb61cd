package net.galbenia.web.opensocial.discovery;

import net.galbenia.ajax.internal.util.CacheableOperation;

/**
 * A gadget file, read again whenever it has changed.
 */
public class GadgetEntry {
	/**
	 * Held as given; getData hands out this same object.
	 */
	final CacheableOperation<StringBuffer> data;

	public GadgetEntry(CacheableOperation<StringBuffer> data) {
		this.data = data;
	}

	public CacheableOperation<StringBuffer> getData() {
		return data;
	}
}
