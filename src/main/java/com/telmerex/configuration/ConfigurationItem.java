package com.telmerex.configuration;

/**
 * A setting's location in a {@link Configuration}, used by {@link ConfigurationHelper}; callers
 * typically implement it with an enum of their settings.
 */
public interface ConfigurationItem {

	/**
	 * @return the XPath location of the setting, relative to the configuration searched
	 */
	String getXPathLocation();
}
