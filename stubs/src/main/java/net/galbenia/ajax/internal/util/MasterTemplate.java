package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web framework's templates: text with ${name} parameters.
 */
public class MasterTemplate {
	final String text;

	public MasterTemplate(CharSequence text) {
		this.text = text.toString();
	}

	public MasterTemplate(InputStream in) {
		try (InputStream input = in) {
			this.text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ParameterizedTemplate newInstance() {
		return new ParameterizedTemplate(text);
	}
}
