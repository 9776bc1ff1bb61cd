package net.galbenia.ajax.model;

/**
 * Stand-in for the web framework's render context of one response; it carries nothing here.
 */
public class RenderContext {
}
