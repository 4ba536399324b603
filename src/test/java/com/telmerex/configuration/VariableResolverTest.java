/*
 * Checks that ${name} placeholders in attributes and content are resolved at read time, from
 * system properties or else environment variables, with unknown names kept as written.
 */
package com.telmerex.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VariableResolverTest {

	@AfterEach
	void clearProperties() {
		System.clearProperty("test.host");
		System.clearProperty("test.port");
		System.clearProperty("PATH");
	}

	@Test
	void resolvesVariablesInEveryRead() throws ConfigurationException {
		System.setProperty("test.host", "example.org");
		System.setProperty("test.port", "8080");
		Configuration config = new Configuration("Server");
		config.setAttribute("url", "http://${test.host}:${test.port}/");
		config.setAttribute("port", "${test.port}");
		config.setAttribute("unknown", "a ${test.none} b");
		config.setAttribute("path", "${PATH}");
		config.setContent("${test.host}");

		assertEquals("http://example.org:8080/", config.getAttribute("url"));
		// test.none is set nowhere, so the placeholder stays literal.
		assertEquals("a ${test.none} b", config.getAttribute("unknown"));
		assertEquals("example.org", config.getContent());
		assertEquals(8080, ConfigurationHelper.getIntValue(config, "@port", 0));
		assertEquals(System.getenv("PATH"), config.getAttribute("path"));
		// Set after the attribute was stored, the property still changes the result: values
		// resolve on each read, and a property wins over an environment variable of the same name.
		System.setProperty("PATH", "property first");
		assertEquals("property first", config.getAttribute("path"));
	}
}
