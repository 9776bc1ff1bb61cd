/*
 * Hands out a service through get; the services' instance() methods call it on each use.
 */
package net.galbenia.web.opensocial.base;

public interface ServiceProvider<T> {
	T get();
}
