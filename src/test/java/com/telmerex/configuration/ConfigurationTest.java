/*
 * Covers Configuration's own API without XPath: building trees, reading attributes, content and
 * Param children, boolean parsing, navigation, removal and masked printing, plus the deprecated
 * methods beside the newer ones. Most checks compare toString, which prints the name, sorted
 * attributes in parentheses, then children or content in brackets. Strict getters throw
 * ConfigurationException on missing or non-numeric values, while overloads taking a default return
 * it instead.
 */
package com.telmerex.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

	/**
	 * Attaches the child before giving it content and returns it so callers can keep a reference.
	 */
	private static Configuration child(Configuration parent, String name, String content) {
		Configuration child = new Configuration(name);
		parent.addConfiguration(child);
		child.setContent(content);
		return child;
	}

	/**
	 * Name and Value are set after attaching, so they are not copied onto the parent; a null name
	 * leaves Name out, for the nameless case.
	 */
	private static void param(Configuration parent, String name, String value) {
		Configuration param = new Configuration("Param");
		parent.addConfiguration(param);
		if (name != null) {
			param.setAttribute("Name", name);
		}
		param.setAttribute("Value", value);
	}

	@Test
	void buildsTreeAndCopiesChildAttributesOntoParent() throws ConfigurationException {
		Configuration root = new Configuration("Root");
		root.setAttribute("id", 7);
		root.setAttribute("Name", "root");
		Configuration child = new Configuration("Child");
		child.setAttribute("Name", "child");
		child.setAttribute("extra", "x");
		child.setContent("text");
		root.addConfiguration(child);

		// The child's extra is copied up but the parent keeps its own Name=root; attributes print
		// in String order, so uppercase Name precedes extra and id, and the int 7 prints as 7.
		assertEquals("Root(Name=root, extra=x, id=7)[Child(Name=child, extra=x)[text]]", root.toString());
	}

	@Test
	void buildsTreeWithDeprecatedApi() {
		Configuration root = new Configuration("Root");
		root.setValue("a", "1");
		Configuration old = new Configuration("Old");
		old.setValue("b", "2");
		// setParent attaches Old to root and, like addConfiguration, copies b=2 onto it.
		old.setParent(root);
		// Taken before setConfigurations, the copy keeps Old as its child.
		Configuration copy = root.copy();
		Configuration fresh = new Configuration("New");
		fresh.setValue("c", "3");
		// Replacing the children does not copy fresh's c=3 onto root, and the b=2 copied earlier
		// stays.
		root.setConfigurations(List.of(fresh));

		assertEquals("Root(a=1, b=2)[New(c=3)]", root.toString());
		assertEquals("Root(a=1, b=2)[Old(b=2)]", copy.toString());
	}

	@Test
	void readsAttributes() throws ConfigurationException {
		Configuration config = new Configuration("C");
		config.setAttribute("int", "42");
		// 5000000000 does not fit in an int, so it is read only through getAttributeAsLong.
		config.setAttribute("long", "5000000000");
		config.setAttribute("text", "abc");

		assertTrue(config.hasAttribute("int"));
		assertFalse(config.hasAttribute("none"));
		assertEquals("abc", config.getAttribute("text"));
		assertEquals("abc", config.getAttribute("text", "d"));
		assertEquals("d", config.getAttribute("none", "d"));
		assertEquals(42, config.getAttributeAsInt("int"));
		assertEquals(5000000000L, config.getAttributeAsLong("long"));
		assertEquals(42, config.getAttributeAsInt("int", 9));
		// With a default, a non-numeric or missing attribute yields the default instead of
		// throwing.
		assertEquals(9, config.getAttributeAsInt("text", 9));
		assertEquals(9, config.getAttributeAsInt("none", 9));
	}

	@Test
	void missingOrNonNumericAttributeThrows() {
		Configuration config = new Configuration("C");
		config.setAttribute("text", "abc");

		assertThrows(ConfigurationException.class, () -> config.getAttribute("none"));
		assertThrows(ConfigurationException.class, () -> config.getAttributeAsInt("text"));
		assertThrows(ConfigurationException.class, () -> config.getAttributeAsLong("text"));
	}

	@Test
	void readsContent() throws ConfigurationException {
		Configuration config = new Configuration("C");
		config.setContent("hello");
		assertEquals("hello", config.getContent());
	}

	@Test
	void readsParameters() throws ConfigurationException {
		Configuration config = new Configuration("C");
		param(config, "size", "12");
		param(config, "text", "abc");

		assertEquals("12", config.getParameterValue("size"));
		assertEquals("d", config.getParameterValue("none", "d"));
		assertEquals(12, config.getParameterValueAsInt("size"));
		assertEquals(5, config.getParameterValueAsInt("text", 5));
		assertThrows(ConfigurationException.class, () -> config.getParameterValue("none"));
		assertThrows(ConfigurationException.class, () -> config.getParameterValueAsInt("text"));
	}

	@Test
	void paramWithoutNameThrows() {
		Configuration config = new Configuration("C");
		// The nameless Param comes first, so looking up size fails on it before reaching the
		// matching one.
		param(config, null, "1");
		param(config, "size", "12");

		assertThrows(ConfigurationException.class, () -> config.getParameterValue("size"));
	}

	@Test
	void readsBooleansFromChildBeforeAttribute() {
		Configuration config = new Configuration("C");
		config.setAttribute("flag", "false");
		// The child named flag is read ahead of the attribute flag=false; its text is trimmed and
		// compared without case, so " YES " gives true.
		child(config, "flag", " YES ");
		config.setAttribute("off", "Off");
		config.setAttribute("one", "1");
		config.setAttribute("odd", "maybe");

		assertTrue(config.getBooleanValue("flag", false));
		assertFalse(config.getBooleanValue("off", true));
		assertTrue(config.getBooleanValue("one", false));
		// maybe is not a recognised word; with a default of true the result is true.
		assertTrue(config.getBooleanValue("odd", true));
		assertFalse(config.getBooleanValue("none", false));
	}

	@Test
	void walksTree() throws ConfigurationException {
		Configuration root = new Configuration("Root");
		root.setAttribute("a", "1");
		Configuration first = child(root, "Item", "1");
		child(root, "Item", "2");
		child(root, "Other", "3");

		assertTrue(root.hasChild("Item"));
		assertFalse(root.hasChild("None"));
		assertEquals(3, root.getChildren().size());
		assertEquals(2, root.getChildrenByName("Item").size());
		assertEquals("1", root.getChild("Item").getContent());
		// getChild counts from 0, so index 1 is the second Item, unlike the 1-based XPath
		// positions.
		assertEquals("2", root.getChild("Item", 1).getContent());
		assertEquals("Other", root.getChild("Other").getName());
		assertTrue(root.hasConfiguration("Other"));
		assertTrue(root.hasValue("a"));
		assertFalse(root.hasValue("b"));
		assertEquals("2", root.getConfiguration("Item", 1).getContent());
		assertEquals(2, root.getConfigurations("Item").length);
		assertEquals(3, root.getConfigurations().length);
		assertEquals("Root", first.getParent().getName());
		assertNull(root.getParent());
		assertEquals(List.of("a"), root.getValueKeys());
	}

	@Test
	void childOutOfRangeIsNewEmptyDetachedConfiguration() {
		Configuration root = new Configuration("Root");
		child(root, "Item", "1");

		// A missing name, an index past the end and a negative index each give a new empty
		// Configuration with no parent, named as asked, and the toString check shows the tree
		// stays unchanged.
		for (Configuration missing : new Configuration[] {root.getChild("Item", 1), root.getChild("Item", -1),
				root.getConfiguration("Item", 5), root.getConfiguration("None")}) {
			assertTrue(missing.getChildren().isEmpty());
			assertNull(missing.getParent());
		}
		assertEquals("Item", root.getChild("Item", 1).getName());
		assertEquals("Root[Item[1]]", root.toString());
	}

	@Test
	void removesFirstChildElseAttribute() {
		Configuration root = new Configuration("Root");
		root.setAttribute("x", "attr");
		root.setAttribute("y", "attr");
		child(root, "x", "1");
		child(root, "x", "2");

		// With a child named x present, removeValue takes the first such child and keeps attribute
		// x; with no child y it removes attribute y instead.
		root.removeValue("x");
		root.removeValue("y");

		assertEquals("Root(x=attr)[x[2]]", root.toString());
	}

	@Test
	void printsWithPasswordsMasked() {
		Configuration root = new Configuration("Root");
		root.setAttribute("password", "a");
		root.setAttribute("SSHPassword", "b");
		root.setAttribute("PASSWORD", "shown");
		child(root, "Password", "c");
		child(root, "FTPPassword", "d");

		// Masking hits password exactly and names ending in Password, for attributes and child
		// content alike, while PASSWORD stays shown; attributes are sorted but children keep
		// insertion order.
		String expected = "Root(PASSWORD=shown, SSHPassword=******, password=******)[Password[******], FTPPassword[******]]";
		assertEquals(expected, root.toString());
		assertEquals(expected, root.getConfigurationAsString());
		assertFalse(root.isToBeLogged("Password"));
		assertTrue(root.isToBeLogged("user"));
	}

	@Test
	void readsDeprecatedValues() throws ConfigurationException {
		Configuration root = new Configuration("Root");
		root.setAttribute("n", "5");
		root.setAttribute("text", "abc");
		child(root, "n", "7");
		child(root, "spaced", " 5");

		// getValue prefers the child n (7) over the attribute n (5).
		assertEquals("7", root.getValue("n"));
		assertEquals(7, root.getIntValue("n"));
		// The leading space is not trimmed, so " 5" fails to parse and the default 3 comes back.
		assertEquals(3, root.getIntValue("spaced", 3));
		assertEquals(3, root.getIntValue("none", 3));
		assertThrows(ConfigurationException.class, () -> root.getIntValue("text"));
		// getStringValue reads the attribute, 5, where getValue above gave the child's 7.
		assertEquals("5", root.getStringValue("n"));
		assertEquals("d", root.getStringValue("none", "d"));
	}
}
