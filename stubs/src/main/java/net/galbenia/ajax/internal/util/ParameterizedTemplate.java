package net.galbenia.ajax.internal.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web framework's template instances: each parameter's value is appended to its
 * builder, and the result has each ${name} replaced by it.
 */
public class ParameterizedTemplate {
	static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]*)\\}");
	final String text;
	final Map<String, StringBuilder> parameters = new LinkedHashMap<String, StringBuilder>();

	ParameterizedTemplate(String text) {
		this.text = text;
		Matcher matcher = PARAMETER.matcher(text);
		while (matcher.find()) {
			parameters.putIfAbsent(matcher.group(1), new StringBuilder());
		}
	}

	public Set<String> getParameters() {
		return parameters.keySet();
	}

	public StringBuilder getParameter(String name) {
		return parameters.get(name);
	}

	public String getResult() {
		StringBuffer result = new StringBuffer();
		Matcher matcher = PARAMETER.matcher(text);
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(parameters.get(matcher.group(1)).toString()));
		}
		return matcher.appendTail(result).toString();
	}
}
