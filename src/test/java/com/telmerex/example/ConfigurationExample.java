package com.telmerex.example;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;

/**
 * Example: builds a small configuration in code, reads it back through {@link Configuration} and
 * {@link ConfigurationHelper}, and prints the tree with its password masked.
 */
public final class ConfigurationExample {

	/**
	 * The example's settings, located by XPath relative to the Server element.
	 */
	enum Setting implements ConfigurationItem {
		PORT("@port"),
		/**
		 * Selects the Param whose Name is timeout, then reads its Value attribute.
		 */
		TIMEOUT("Param[@Name='timeout']/@Value"),
		SECURE("Param[@Name='secure']/@Value"),
		/**
		 * The text of the Description child element.
		 */
		DESCRIPTION("Description");

		private final String location;

		Setting(String location) {
			this.location = location;
		}

		@Override
		public String getXPathLocation() {
			return location;
		}
	}

	private ConfigurationExample() {
		//Run through main only
	}

	/**
	 * Builds, reads and prints the example configuration.
	 *
	 * @param args not used
	 * @throws ConfigurationException if a value can not be read
	 */
	public static void main(String[] args) throws ConfigurationException {
		Configuration server = new Configuration("Server");
		server.setAttribute("host", "localhost");
		// The int is stored as text "8080" and parsed back on read.
		server.setAttribute("port", 8080);
		server.setAttribute("enabled", "on");
		Configuration description = new Configuration("Description");
		description.setContent("Example server");
		server.addConfiguration(description);
		addParam(server, "timeout", "30");
		addParam(server, "secure", "true");
		// Its content is printed as ****** because the element name is Password.
		Configuration password = new Configuration("Password");
		password.setContent("s3cret");
		server.addConfiguration(password);

		System.out.println("Configuration: host=" + server.getAttribute("host")
				+ ", port=" + server.getAttributeAsInt("port")
				+ ", timeout=" + server.getParameterValue("timeout")
				+ ", enabled=" + server.getBooleanValue("enabled", false)
				+ ", description=" + server.getChild("Description").getContent());
		// The helper parses the timeout Param's "30" to an int; 0 would be returned only if the
		// path matched nothing.
		System.out.println("ConfigurationHelper: port=" + ConfigurationHelper.getIntValue(server, Setting.PORT, 0)
				+ ", timeout=" + ConfigurationHelper.getIntValue(server, Setting.TIMEOUT, 0)
				+ ", secure=" + ConfigurationHelper.getBooleanValue(server, Setting.SECURE, false)
				+ ", description=" + ConfigurationHelper.getStringValue(server, Setting.DESCRIPTION, "none"));
		// toString masks the Password content, so the plaintext is not printed.
		System.out.println("Masked tree: " + server);
	}

	private static void addParam(Configuration parent, String name, String value) {
		Configuration param = new Configuration("Param");
		// Attributes are set after adding: addConfiguration copies a child's attributes onto its parent.
		parent.addConfiguration(param);
		param.setAttribute("Name", name);
		param.setAttribute("Value", value);
	}
}
