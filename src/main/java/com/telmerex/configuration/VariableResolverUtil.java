package com.telmerex.configuration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves {@code ${name}} variables in configuration values.
 */
public final class VariableResolverUtil {

	/**
	 * [^}]+ stops at the first closing brace, so ${} with an empty name never matches and stays as
	 * written.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private VariableResolverUtil() {
		//Static helpers only
	}

	/**
	 * Replaces each {@code ${name}} in the value by the system property {@code name}, or else by
	 * the environment variable {@code name}; a name found in neither stays as written.
	 *
	 * @param value text that may hold variables
	 * @return the value with its known variables resolved
	 */
	public static String resolveValue(String value) {
		if (value == null || !value.contains("${")) {
			return value;
		}
		Matcher matcher = VARIABLE.matcher(value);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String name = matcher.group(1);
			// A system property wins over an environment variable of the same name.
			String resolved = System.getProperty(name, System.getenv(name));
			// quoteReplacement stops a $ or \ in the resolved text from being read as a group
			// reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement(resolved != null ? resolved : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
