package net.galbenia.ajax.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web framework's scripts: the text at a URL, read again on each refresh.
 */
public class JavaScriptResource extends Resource {
	public static final Type<JavaScriptResource> TYPE = new Type<JavaScriptResource>();

	final URL url;
	volatile String text;

	public JavaScriptResource(URL url, String id) {
		super(TYPE, id);
		this.url = url;
	}

	@Override
	public void internalRefresh(RenderContext context) {
		try (InputStream in = url.openStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void write(Appendable output, RenderContext context) throws IOException {
		output.append(text).append('\n');
	}
}
