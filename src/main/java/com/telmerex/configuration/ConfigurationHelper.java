package com.telmerex.configuration;

import com.telmerex.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper that is able to use a ConfigurationItem to search an XML-{@link Configuration}
 */
public final class ConfigurationHelper {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationHelper.class);
	private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

	private ConfigurationHelper(){
		//Static helpers only
	}

	/**
	 * Search through a given {@link Configuration} object and return the Configuration object found at the location indicated by the given {@link ConfigurationItem}.
	 * If no {@link Configuration} object is found, null is returned.
	 * @param configuration Source configuration to lookup
	 * @param configurationItem Configuration item containing an XPath location that can be used locate a Configuration within the source
	 * @return Configuration object or null if nothing could be found.
	 */
	public static Configuration getConfiguration(Configuration configuration, ConfigurationItem configurationItem) {
		return getConfiguration(configuration, configurationItem.getXPathLocation());
	}

	/**
	 * Returns the Configuration found at the given XPath location, or null if nothing could be found.
	 */
	public static Configuration getConfiguration(Configuration configuration, String path) {
		if(configuration == null) {
			return null;
		}
		XPath xpath = XPATH_FACTORY.newXPath();
		try {
			// The path is evaluated relative to this node; a path starting with "/" is resolved
			// from the document root instead.
			Object result = xpath.evaluate(path, configuration.getNode(), XPathConstants.NODE);
			if(result == null) {
				return null;
			} else {
				return new Configuration((Node) result);
			}
		} catch (XPathExpressionException e) {
			LOG.warn("Error evaluating XPath.", e);
			return null;
		}
	}

	/**
	 * Lookup a list of Configuration objects using the {@link ConfigurationItem} in the {@link Configuration} object provided.
	 * @param configuration Source configuration.
	 * @param configurationItem Reference to an XPath location to use for looking up configuration.
	 * @return List of found {@link Configuration} objects
	 */
	public static List<Configuration> getConfigurations(Configuration configuration, ConfigurationItem configurationItem) {
		return getConfigurations(configuration, configurationItem.getXPathLocation());
	}

	/**
	 * Returns all Configurations found at the given XPath location, or an empty list.
	 */
	public static List<Configuration> getConfigurations(Configuration configuration, String configurationPath) {
		if(configuration == null) {
			return Collections.emptyList();
		}
		XPath xpath = XPATH_FACTORY.newXPath();
		try {
		   List<Configuration> foundConfigurations = new ArrayList<>();
		   // A new XPath is created per call because XPath objects are not thread-safe, while the
		   // shared factory is only used for creation.
		   NodeList foundNodes = (NodeList) xpath.evaluate(configurationPath, configuration.getNode(), XPathConstants.NODESET);
		   if(foundNodes != null) {
		      for(int i=0; i< foundNodes.getLength(); i++) {
		         foundConfigurations.add(new Configuration(foundNodes.item(i)));
		      }
		   }
		   return foundConfigurations;
		}catch(XPathExpressionException e) {
			LOG.warn("Error evaluating XPath.", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Lookup an int value using the provided configuration and {@link ConfigurationItem}.
	 * If the value indicated could not be found, then the default value is returned.
	 * @param configuration Source {@link Configuration} object
	 * @param configurationItem Reference to a location within a configuration object
	 * @param defaultValue Default to return if no configuration setting could be found
	 * @return Configuration value found at the indicated location or the default value if nothing could be found.
	 */
	public static int getIntValue(Configuration configuration, ConfigurationItem configurationItem, int defaultValue) {
		return getIntValue(configuration, configurationItem.getXPathLocation(), defaultValue);
	}
	
	/**
	 * Returns the int value at the given XPath location, or the default value if nothing could be found.
	 */
	public static int getIntValue(Configuration configuration, String path, int defaultValue) {
		if(configuration != null) {
			XPath xpath = XPATH_FACTORY.newXPath();
			try {
				String value = (String) xpath.evaluate(path, configuration.getNode(), XPathConstants.STRING);
				// Unlike getStringValue, the value is not decrypted, and a non-numeric value
				// throws NumberFormatException to the caller instead of returning the default.
				return StringUtils.isEmpty(value) ? defaultValue : Integer.valueOf(VariableResolverUtil.resolveValue(value));
			} catch (XPathExpressionException e) {
				LOG.warn("Error evaluating XPath.", e);
			}
		}
		return defaultValue;
	}

	/**
	 * Lookup a boolean value using the provided configuration and {@link ConfigurationItem}.
	 * If the value indicated could not be found, then the default value is returned.
	 * @param configuration Source {@link Configuration} object
	 * @param configurationItem Reference to a location within a configuration object
	 * @param defaultValue Default to return if no configuration setting could be found
	 * @return Configuration value found at the indicated location or the default value if nothing could be found.
	 */
	public static boolean getBooleanValue(Configuration configuration, ConfigurationItem configurationItem, boolean defaultValue) {
		return getBooleanValue(configuration, configurationItem.getXPathLocation(), defaultValue);
	}

	/**
	 * Returns the boolean value at the given XPath location, or the default value if nothing could be found.
	 */
	public static boolean getBooleanValue(Configuration configuration, String path, boolean defaultValue) {
		if(configuration != null) {
			XPath xpath = XPATH_FACTORY.newXPath();
			try {
				String value = (String) xpath.evaluate(path, configuration.getNode(), XPathConstants.STRING);
				// Boolean.valueOf is true only for "true" in any case; "yes", "on" or "1" give
				// false, unlike Configuration.getBooleanValue.
				return StringUtils.isNotEmpty(value) ? Boolean.valueOf(VariableResolverUtil.resolveValue(value)) : defaultValue;
			} catch (XPathExpressionException e) {
				LOG.warn("Error evaluating XPath.", e);
			}
		}
		return defaultValue;
	}

	/**
	 * Lookup a String value using the provided configuration and {@link ConfigurationItem}.
	 * If the value indicated could not be found then the default value is returned.
	 * @param configuration Source {@link Configuration} object
	 * @param configurationItem Reference to a location within a configuration object
	 * @param defaultValue Default to return if no configuration setting could be found
	 * @return Configuration value found at the indicated location or the default value if nothing could be found.
	 */
	public static String getStringValue(final Configuration configuration, final ConfigurationItem configurationItem, String defaultValue) {
		return getStringValue(configuration, configurationItem.getXPathLocation(), defaultValue);
	}

	/**
	 * Returns the decrypted String value at the given XPath location, or the default value if nothing could be found.
	 */
	public static String getStringValue(Configuration configuration, String path, String defaultValue) {
		if(configuration != null) {
			XPath xpath = XPATH_FACTORY.newXPath();
			try {
				// The string evaluation returns an empty string, not null, when nothing matches,
				// so a missing node and an empty value both give the default.
				String result = xpath.evaluate(path, configuration.getNode());
				if(result == null || "".equals(result)) {
					return defaultValue;
				} else {
					return Configuration.decrypt(VariableResolverUtil.resolveValue(result));
				}
			} catch (XPathExpressionException e) {
				LOG.warn("Error evaluating XPath.", e);
			} catch (ConfigurationException e) {
				// A value that fails to decrypt is logged and replaced by the default rather than
				// reported to the caller.
				LOG.error("Error decrypting configuration value", e);
			}
		}

		return defaultValue;
	}

	/**
	 * Replace a value at the location in a configuration.
	 * If the location could not be found then no action is taken.
	 * @param configuration Source {@link Configuration} to operate on
	 * @param path XPath location on the source configuration that should be replaced
	 * @param newValue Replacement value to apply on location in the source configuration
	 */
	public static void setStringValue(Configuration configuration, String path, String newValue) {
		if(configuration != null) {
			XPath xpath = XPATH_FACTORY.newXPath();
			try {
				Node node = (Node) xpath.evaluate(path, configuration.getNode(), XPathConstants.NODE);
				if(node == null) {
					return;
				}
				// Attributes and text nodes carry a node value and are set directly; for elements
				// the whole content, including child elements, is replaced by the text.
				if(node.getNodeValue() != null) {
					node.setNodeValue(newValue);
				} else {
					node.setTextContent(newValue);
				}
			} catch (XPathExpressionException e) {
				LOG.warn("Error evaluating XPath.", e);
			}
		}
	}
}
