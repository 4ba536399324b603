/*
 * Checks ConfigurationHelper against a small tree built in code, reading each kind of value once
 * by an XPath string and once by a ConfigurationItem lambda returning the same path. A missing
 * node, a null configuration or an unparsable XPath yields null, an empty list or the caller's
 * default rather than an exception. Writes go through setStringValue on an attribute, a text node,
 * the element itself and a path that matches nothing.
 */
package com.telmerex.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigurationHelperTest {

	/**
	 * A fresh tree per test, since the write tests change it; the second, empty Db makes list
	 * lookups return two while single lookups find the first Db.
	 */
	private static Configuration tree() {
		Configuration root = new Configuration("Root");
		root.setAttribute("port", "8080");
		root.setAttribute("enabled", "true");
		root.setAttribute("word", "abc");
		root.setAttribute("yes", "yes");
		Configuration db = new Configuration("Db");
		// Db is attached before its attribute is set, so user stays on Db and is not copied onto
		// Root.
		root.addConfiguration(db);
		db.setAttribute("user", "app");
		db.setContent("jdbc");
		root.addConfiguration(new Configuration("Db"));
		return root;
	}

	@Test
	void readsByPathAndByItem() throws ConfigurationException {
		Configuration root = tree();

		assertEquals("app", ConfigurationHelper.getConfiguration(root, "Db").getAttribute("user"));
		assertEquals("app", ConfigurationHelper.getConfiguration(root, () -> "Db").getAttribute("user"));
		assertEquals(2, ConfigurationHelper.getConfigurations(root, "Db").size());
		assertEquals(2, ConfigurationHelper.getConfigurations(root, () -> "Db").size());
		assertEquals(8080, ConfigurationHelper.getIntValue(root, "@port", 0));
		assertEquals(8080, ConfigurationHelper.getIntValue(root, () -> "@port", 0));
		assertTrue(ConfigurationHelper.getBooleanValue(root, "@enabled", false));
		assertTrue(ConfigurationHelper.getBooleanValue(root, () -> "@enabled", false));
		assertEquals("app", ConfigurationHelper.getStringValue(root, "Db/@user", "d"));
		assertEquals("app", ConfigurationHelper.getStringValue(root, () -> "Db/@user", "d"));
	}

	@Test
	void missingValuesGiveDefaults() {
		Configuration root = tree();

		assertNull(ConfigurationHelper.getConfiguration(root, "None"));
		assertTrue(ConfigurationHelper.getConfigurations(root, "None").isEmpty());
		assertEquals(3, ConfigurationHelper.getIntValue(root, "@none", 3));
		assertTrue(ConfigurationHelper.getBooleanValue(root, "@none", true));
		assertEquals("d", ConfigurationHelper.getStringValue(root, "@none", "d"));
	}

	@Test
	void nullConfigurationOrBadXPathGivesDefaults() {
		for (Configuration config : new Configuration[] {null, tree()}) {
			String path = config == null ? "@port" : "[[";
			assertNull(ConfigurationHelper.getConfiguration(config, path));
			assertTrue(ConfigurationHelper.getConfigurations(config, path).isEmpty());
			assertEquals(3, ConfigurationHelper.getIntValue(config, path, 3));
			assertTrue(ConfigurationHelper.getBooleanValue(config, path, true));
			assertEquals("d", ConfigurationHelper.getStringValue(config, path, "d"));
		}
	}

	@Test
	void parsesOnlyNumbersAndTrue() {
		Configuration root = tree();

		// A non-numeric value is not caught: NumberFormatException comes through instead of the
		// default.
		assertThrows(NumberFormatException.class, () -> ConfigurationHelper.getIntValue(root, "@word", 0));
		// Only "true" reads as true here, so "yes" gives false despite the default of true, unlike
		// Configuration.getBooleanValue.
		assertFalse(ConfigurationHelper.getBooleanValue(root, "@yes", true));
	}

	@Test
	void writesAttributeTextAndElement() throws ConfigurationException {
		Configuration root = tree();

		ConfigurationHelper.setStringValue(root, "@port", "9090");
		// XPath positions start at 1, so Db[1] is the first Db, the one getChild("Db") returns.
		ConfigurationHelper.setStringValue(root, "Db[1]/text()", "jdbc2");
		assertEquals("9090", root.getAttribute("port"));
		assertEquals("jdbc2", root.getChild("Db").getContent());

		// Writing to "." replaces the element's content and drops both Db children.
		ConfigurationHelper.setStringValue(root, ".", "replaced");
		assertEquals("replaced", root.getContent());
		assertTrue(root.getChildren().isEmpty());
	}

	@Test
	void writeToMissingPathChangesNothing() {
		Configuration root = tree();
		// toString covers attributes, children and content, so an unchanged string shows that
		// neither write altered anything, and neither threw.
		String before = root.toString();

		ConfigurationHelper.setStringValue(root, "None", "x");
		ConfigurationHelper.setStringValue(null, "None", "x");

		assertEquals(before, root.toString());
	}
}
