package com.telmerex.configuration;

import com.telmerex.crypto.Crypto;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Configuration is the class that encapsulates information about it's own xml contents, its value and its attribute values.
 * Attribute values can be stored using the setValue(String name, Object value) method.  Retrieving a
 * single attribute value, however, is done through the getValue(String key) method.<br>
 * <p>
 * A configuration structure can be get with the method getConfiguration(String name). This
 * will return another Configuration object, thus creating a hierarchy. Fetching more than one
 * sub Configuration object with the same name is done through the
 * method getConfiguration(String name, int index). Where the index is used to retrieve
 * a certain configuration out of the hierarchy.  The getConfigurations() method will give an array
 * of all {@link Configuration} objects
 *
 * <p>Since this class is backed by an XML node, getValue(String key) only returns the first text
 * value of the child with the given name; mixed content after the first text node is not returned.
 */

public class Configuration {
	
	   private static final Logger LOG = LoggerFactory.getLogger(Configuration.class);
	   /**
	    * Shared by every instance; a DocumentBuilderFactory is not guaranteed thread-safe, so
	    * concurrent construction of Configurations can race on it.
	    */
	   private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

	    //protected items should not be logged. These typically refer to settings like password that should not be logged.
	    private static final String PROTECTED_STRING = "******";
	    /**
	     * Exact, case-sensitive names: an attribute or element called "PASSWORD" or "dbPassword"
	     * is not masked by toString.
	     */
	    private static final List<String> PROTECTED_ITEMS = new ArrayList<>();
	    private static final String CONFIG_PARAM = "Param";
	    private static final String CONFIG_NAME = "Name";
	    private static final String CONFIG_VALUE = "Value";
	    static {
	        PROTECTED_ITEMS.add("password");
	        PROTECTED_ITEMS.add("Password");
	        PROTECTED_ITEMS.add("SSHPassword");
	        PROTECTED_ITEMS.add("FTPPassword");
	    }

	   /**
	    * Stays null if the constructor fails to create a builder; every method then throws
	    * NullPointerException on first use.
	    */
	   private Node node;

	   /**
	    * Creates a detached element owned by a fresh empty Document; it has no parent, so
	    * getParent returns null until it is added elsewhere.
	    */
	   public Configuration(String name) {
	      try {
	         DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
	         //Here we create a temporary Document which creates us a Element representing the current Configuration that we do not add to the document!
	         this.node = documentBuilder.newDocument().createElement(name);
	      } catch (ParserConfigurationException e) {
	         LOG.error("Error creating a node-backed Configuration", e);
	      }
	   }

	   /**
	    * Wraps an existing node without copying it, so changes made through this Configuration
	    * change the shared DOM tree.
	    */
	   Configuration(Node node) {
	      this.node = node;
	   }

	   /**
	    * Tells if a configuration by a given name is available.
	    *
	    * @param name Name of the configuration to find
	    * @return true if it exists, false if not
	    */
	   public boolean hasChild(String name) {
	      // Counts any child node type, so a processing instruction or comment with a matching
	      // name also returns true; getChildrenByName only counts elements.
	      Node childNode = node.getFirstChild();
	      while (childNode != null) {
	         if (name.equals(childNode.getNodeName())) {
	            return true;
	         }
	         childNode = childNode.getNextSibling();
	      }
	      return false;
	   }

	   public boolean hasAttribute(String name) {
	      // A null name returns false here, so getAttribute(null) ends in ConfigurationException
	      // rather than NullPointerException.
	      return name != null && node.hasAttributes() && node.getAttributes().getNamedItem(name) != null;
	   }

	   /**
	    * Returns the attribute with the specified key or throws a {@link ConfigurationException} if
	    * the attribute isn't available
	    *
	    * @param key Name of the attribute to look for.
	    * @return Value of the attribute with the given name
	    * @throws ConfigurationException Error is thrown if the attribute is not found.
	    */
	   public String getAttribute(String key) throws ConfigurationException {
	      if (hasAttribute(key)) {
	         String value = node.getAttributes().getNamedItem(key).getNodeValue();
	         // Order matters: variables are resolved first and the result is then decrypted, so a
	         // variable may expand to an encrypted value.
	         return decrypt(VariableResolverUtil.resolveValue(value));
	      } else {
	         throw new ConfigurationException("No attribute found for: " + key);
	      }
	   }

	   /**
	    * An attribute that exists but fails to resolve or decrypt still throws; the default only
	    * covers a missing attribute.
	    */
	   public String getAttribute(String key, String defaultValue) throws ConfigurationException {
	      if (hasAttribute(key)) {
	         return getAttribute(key);
	      }
	      return defaultValue;
	   }

	   public int getAttributeAsInt(String key) throws ConfigurationException {
	      try {
	         return Integer.parseInt(getAttribute(key));
	      } catch (NumberFormatException e) {
	         throw new ConfigurationException("Attribute '" + key + "' not a integer.", e);
	      }
	   }

	   public long getAttributeAsLong(String key) throws ConfigurationException {
	      try {
	         return Long.parseLong(getAttribute(key));
	      } catch (NumberFormatException e) {
	         throw new ConfigurationException("Attribute '" + key + "' not a long.", e);
	      }
	   }

	   /**
	    * Also catches decryption failures and unparsable text, so any of these silently yields the
	    * default, for example "12a" gives defaultValue.
	    */
	   public int getAttributeAsInt(String key, int defaultValue) throws ConfigurationException {
	      try {
	         return getAttributeAsInt(key);
	      } catch (ConfigurationException e) {
	         //A missing or invalid value falls back to the default without logging.
	         return defaultValue;
	      }
	   }
	   
	   /**
	    * Returns the inner-tag value of the current Configuration object.
	    * @return The inner-tag value of the current Configuration.
	    * @throws ConfigurationException if something went wrong decrypting the content.
	    */
	   public String getContent() throws ConfigurationException {
	      // getTextContent joins the text of all descendants, so for an element with children this
	      // returns their combined text, whitespace included.
	      if (node.getTextContent() != null) {
	         String value = node.getTextContent();
	         return decrypt(VariableResolverUtil.resolveValue(value));
	      } else {
	         return "";
	      }
	   }

	   /**
	    * Method is used to set the inner-tag value of the Configuration object. When setting the inner-tag value,
	    * no encryption occurs on the given string.
	    *
	    * @param value value of the attribute
	    */
	   public void setContent(String value) {
	      // Replaces every child node, including child elements, with a single text node.
	      node.setTextContent(value);
	   }

	   /**
	    * Scans Param children in document order and returns the Value of the first with a matching
	    * Name; a Param missing its Name attribute throws instead of being skipped.
	    */
	   public String getParameterValue(String key) throws ConfigurationException {
	      List<Configuration> params = getChildrenByName(CONFIG_PARAM);
	      for (Configuration config : params) {
	         String paramName = config.getAttribute(CONFIG_NAME);
	         if (paramName != null && paramName.equals(key)) {
	            return config.getAttribute(CONFIG_VALUE);
	         }
	      }
	      throw new ConfigurationException("Configuration parameter '" + key + "' not found.");
	   }

	   public String getParameterValue(String key, String defaultValue) {
	      try {
	         return getParameterValue(key);
	      } catch (ConfigurationException e) {
	         //A missing parameter falls back to the default without logging.
	         return defaultValue;
	      }
	   }

	   public int getParameterValueAsInt(String key) throws ConfigurationException {
	      try {
	         return Integer.parseInt(getParameterValue(key));
	      } catch (NumberFormatException e) {
	         // The NumberFormatException is not attached as a cause here, unlike
	         // getAttributeAsInt.
	         throw new ConfigurationException("Parameter " + key + " does not contain an integer value");
	      }
	   }

	   public int getParameterValueAsInt(String key, int defaultValue) {
	      try {
	         return getParameterValueAsInt(key);
	      } catch (ConfigurationException e) {
	         //A missing or invalid parameter falls back to the default without logging.
	         return defaultValue;
	      }
	   }

	   /**
	    * Reads the content of the child called {@code key}, or else the attribute {@code key},
	    * and parses it as boolean value:
	    * <pre>
	    *       "1", "true", "on", "yes"            -> true
	    *       "0", "false", "off", "no"           -> false
	    * </pre>
	    * (The value is case insensitive.)
	    *
	    * @param key Name of the attribute/configuration to find
	    * @return The boolean value, "true" for 1, yes and on, "false" for 0, no and off
	    * @throws ConfigurationException if the value is not found or is not a boolean value
	    */
	   boolean getBooleanValue(String key) throws ConfigurationException {
	      // A child element takes precedence over an attribute of the same name.
	      String result;
	      if (hasChild(key)) {
	         // toLowerCase uses the default locale, which can change how letters such as "I" map
	         // and so affect matching of "on" or "yes".
	         result = getChild(key).getContent().trim().toLowerCase();
	      } else {
	         result = getAttribute(key).trim().toLowerCase();
	      }
	      if (result.equals("true") || result.equals("on") || result.equals("yes") || result.equals("1")) {
	         return true;
	      } else if (result.equals("false") || result.equals("off") || result.equals("no") || result.equals("0")) {
	         return false;
	      }

	      // A missing attribute throws from getAttribute before this line; only unrecognised text
	      // reaches here.
	      throw new ConfigurationException(result + " for " + key + " is not a boolean value");
	   }

	   /**
	    * Calls getBooleanValue(String key) and parses the returned value as boolean value:
	    * <pre>
	    *       "1", "true", "on", "yes"            -> true
	    *       "0", "false", "off", "no"           -> false
	    * </pre>
	    * (case insensitive.) In case of an exception the provided defaultValue is returned.
	    *
	    * @param key          Name of the attribute/configuration to find
	    * @param defaultValue Value to return in case attribute is not found.
	    * @return The boolean value, "true" for 1, yes and on, "false" for 0, no and off
	    */
	   public boolean getBooleanValue(String key, boolean defaultValue) {
	      try {
	         return getBooleanValue(key);
	      } catch (ConfigurationException e) {
	         return defaultValue;
	      }
	   }

	   /**
	    * Retrieve all the children.
	    * @return List of all the children attribute
	    */
	   public List<Configuration> getChildren() {
	      return getChildrenByName(null);
	   }

	   /**
	    * Retrieve all the element children of the given name, within the current node.
	    * @param name of the children to find, or null for all element children
	    * @return List of all the children of the given name
	    */
	   public List<Configuration> getChildrenByName(String name) {
	      List<Configuration> configurations = new ArrayList<>();
	      Node childNode = node.getFirstChild();
	      while (childNode != null) {
	         // A null name matches every element; text, comment and other non-element nodes are
	         // always skipped.
	         if (childNode instanceof Element && (name == null || name.equals(childNode.getNodeName()))) {
	            configurations.add(new Configuration(childNode));
	         }
	         childNode = childNode.getNextSibling();
	      }
	      return configurations;
	   }

	   public Configuration getChild(String name) {
	      return getChild(name, 0);
	   }

	   /**
	    * Returns the index-th configuration in the list of configurations of the given name.
	    * If the configuration with the given index could not be found, then this method returns
	    * a new, empty Configuration object of the given name. The original configuration is not affected.
	    */
	   public Configuration getChild(String name, int index) {
	      // A negative index also falls into the catch, so it likewise returns an empty detached
	      // Configuration.
	      try {
	         return getChildrenByName(name).get(index);
	      } catch (IndexOutOfBoundsException e) {
	         // The returned Configuration is detached: writes to it never reach this tree.
	         return new Configuration(name);
	      }
	   }

	   /**
	    * Removes a configuration or attribute with the given name.
	    * If a child with the given name exists, only that child is removed;
	    * an attribute with the same name is then not removed.
	    */
	   public void removeValue(String name) {
	      if (hasChild(name)) {
	         // Only the first child with that name is removed; later siblings of the same name
	         // remain.
	         removeConfiguration(getChild(name));
	      } else if (hasAttribute(name)) {
	         this.node.getAttributes().removeNamedItem(name);
	      }
	   }

	   private void removeConfiguration(Configuration config) {
	      this.node.removeChild(config.getNode());
	   }

	   /**
	    * Returns the name of the current Configuration object.
	    * @return The name of the current Configuration object.
	    */
	   public String getName() {
	      return this.node.getNodeName();
	   }

	   /**
	    * Moves the given node under this one; it also copies each of its attributes onto this node
	    * unless this node already has one with that name.
	    */
	   public void addConfiguration(Configuration configuration) {
	      Node adoptedNode = adoptConfiguration(configuration);
	      addAttributes(adoptedNode.getAttributes());
	   }

	   private Node adoptConfiguration(Configuration configuration) {
	      Document document = this.node.getOwnerDocument();
	      // adoptNode detaches the node from its former parent and document, so the argument no
	      // longer appears in its old tree.
	      Node adoptedNode = document.adoptNode(configuration.getNode());
	      this.node.appendChild(adoptedNode);
	      return adoptedNode;
	   }

	   private void addAttributes(NamedNodeMap attributes) {
	      for (int i = 0; i < attributes.getLength(); i++) {
	         Node attr = attributes.item(i);
	         if (!hasAttribute(attr.getNodeName())) {
	            setAttribute(attr.getNodeName(), attr.getNodeValue());
	         }
	      }
	   }

	   public void setAttribute(String key, Object value) {
	      NamedNodeMap attributes = this.node.getAttributes();
	      // Creating the attribute through the owner document is required; an Attr from another
	      // document would be rejected by setNamedItem.
	      Attr attribute = this.node.getOwnerDocument().createAttribute(key);
	      // A null value throws NullPointerException.
	      attribute.setValue(value.toString());
	      attributes.setNamedItem(attribute);
	   }

	   Node getNode() {
	      return node;
	   }

	   static String decrypt(String item) throws ConfigurationException {
	      try {
	         // Called on every attribute and content read, so plain values are expected to pass
	         // through unchanged.
	         return Crypto.decryptIfNecessary(item);
	      } catch (GeneralSecurityException e) {
	         throw new ConfigurationException("Could not decrypt attribute", e);
	      }
	   }

	   @Override
	   public String toString() {
	      // Attribute values are masked by attribute name, while text is masked by the enclosing
	      // element's name; for example <Password>x</Password> prints "Password[******]".
	      StringBuffer stringBuffer = new StringBuffer();
	      bufferAddNode(stringBuffer, node);
	      return stringBuffer.toString();
	   }

	   private void bufferAddNode(StringBuffer buffer, Node currentNode) {
	      buffer.append(currentNode.getNodeName());

	      if (currentNode.hasAttributes()) {
	         boolean followUp = false;
	         buffer.append("(");
	         NamedNodeMap attributes = currentNode.getAttributes();

	         for (int i = 0; i < attributes.getLength(); i++) {
	            Node attr = attributes.item(i);
	            if (followUp) {
	               buffer.append(", ");
	            }
	            buffer.append(attr.getNodeName()).append("=");

	            //Not all items should be written to logger for security reasons.
	            if (PROTECTED_ITEMS.contains(attr.getNodeName())) {
	               buffer.append(PROTECTED_STRING);
	            } else {
	               buffer.append(attr.getNodeValue());
	            }
	            followUp = true;
	         }
	         buffer.append(")");
	      }

	      //Print children
	      if (currentNode.hasChildNodes()) {
	         boolean followUp = false;
	         buffer.append("[");
	         Node childNode = currentNode.getFirstChild();
	         while (childNode != null) {
	            // Elements have a null node value and are recursed into; text, comments and CDATA
	            // have a value and are printed inline without a separator.
	            if (childNode.getNodeValue() == null) {
	               if (followUp) {
	                  buffer.append(", ");
	               }
	               bufferAddNode(buffer, childNode);
	               followUp = true;
	            } else {
	               //Not all items should be written to logger for security reasons
	               if (PROTECTED_ITEMS.contains(currentNode.getNodeName())) {
	                  buffer.append(PROTECTED_STRING);
	               } else {
	                  buffer.append(childNode.getNodeValue().trim());
	               }
	            }
	            childNode = childNode.getNextSibling();
	         }
	         buffer.append("]");
	      }
	   }

	   @Deprecated
	   public Configuration getConfiguration(String key) {
	      return getChild(key);
	   }

	   @Deprecated
	   public Configuration[] getConfigurations(String key) {
	      List<Configuration> tempConfs = getChildrenByName(key);
	      // getChildrenByName never returns null, so this branch always runs.
	      if (tempConfs != null) {
	         Configuration[] resultConf = new Configuration[tempConfs.size()];
	         for (int i = 0; i < tempConfs.size(); i++) {
	            resultConf[i] = tempConfs.get(i);
	         }
	         return resultConf;
	      }
	      return null;
	   }

	   /**
	    * @deprecated use getAttribute() instead; this method only reads the attribute with the given key.
	    */
	   @Deprecated
	   public String getStringValue(String key) throws ConfigurationException {
	      return getAttribute(key);
	   }

	   @Deprecated
	   public String getStringValue(String key, String defaultValue) {
	      try {
	         return getAttribute(key);
	      } catch (ConfigurationException e) {
	         return defaultValue;
	      }
	   }

	   /**
	    * Tells if attribute/configuration is available.
	    *
	    * @param key The name of the attribute/configuration to look for.
	    * @return true if it exists, false if not.
	    */
	   @Deprecated
	   public boolean hasValue(String key) {
	      return hasConfiguration(key) || hasAttribute(key);
	   }

	   /**
	    * Tells if a configuration by a given name is available. Same as {@link #hasChild(String)}.
	    *
	    * @param key Name of the configuration to find
	    * @return true if it exists, false if not
	    */
	   @Deprecated
	   public boolean hasConfiguration(String key) {
	      return hasChild(key);
	   }

	   /**
	    * Returns the first text value of the child called {@code key} if such a child exists,
	    * otherwise the attribute called {@code key}.
	    */
	   @Deprecated
	   public String getValue(String key) throws ConfigurationException {
	      if (hasConfiguration(key)) {
	         return getConfiguration(key).getValue();
	      } else {
	         return getAttribute(key);
	      }
	   }

	   @Deprecated
	   private String getValue() {
	      // Throws NullPointerException on an empty element, and returns null when the first child
	      // is an element; no variable resolution or decryption is applied.
	      return node.getFirstChild().getNodeValue();
	   }

	   /**
	    * Returns the value of the Configuration by a given name
	    * (whether it exists as a Node or as an attribute)
	    * formatted to an int.
	    * In case of an exception a ConfigurationException is thrown.
	    */
	   @Deprecated
	   public int getIntValue(String key) throws ConfigurationException {
	      // Uses the raw first text of a child without trimming, so "<X> 5</X>" fails to parse.
	      String result = getValue(key);
	      try {
	         return Integer.parseInt(result);
	      } catch (NumberFormatException e) {
	         throw new ConfigurationException(result + " for " + key + " is not an integer value");
	      }
	   }

	   /**
	    * Returns the value of the Configuration by a given name
	    * (whether it exists as a Node or as an attribute)
	    * formatted to an int.
	    * If no Configuration was found then the default value is returned.
	    */
	   @Deprecated
	   public int getIntValue(String key, int defaultValue) {
	      try {
	         return getIntValue(key);
	      } catch (ConfigurationException e) {
	         return defaultValue;
	      }
	   }

	   @Deprecated
	   public Configuration[] getConfigurations() {
	      return getConfigurations(null);
	   }

	   @Deprecated
	   public void setConfigurations(List<Configuration> configurations) {
	      removeChildNodes();
	      // Children are appended as adopted, but unlike addConfiguration no attributes are copied
	      // onto this node.
	      adoptConfigurations(configurations);
	   }

	   @Deprecated
	   private void removeChildNodes() {
	      //The child node list is live, so always remove the current first child
	      while (this.node.getFirstChild() != null) {
	         this.node.removeChild(this.node.getFirstChild());
	      }
	   }

	   @Deprecated
	   private void adoptConfigurations(List<Configuration> configurations) {
	      configurations.forEach(this::adoptConfiguration);
	   }

	   /**
	    * Returns the index-th configuration in the list of configurations of the given name.
	    * If the configuration with the given index could not be found, then this method returns
	    * a new, empty Configuration object of the given name. The original configuration is not affected.
	    */
	   @Deprecated
	   public Configuration getConfiguration(String key, int index) {
	      try {
	         // Array indexing throws ArrayIndexOutOfBoundsException, a subclass of the caught
	         // exception, so out-of-range and negative indexes both fall back.
	         return getConfigurations(key)[index];
	      } catch (IndexOutOfBoundsException e) {
	         return new Configuration(key);
	      }
	   }

	   /**
	    * Sets an attribute into this Configuration, replacing an existing attribute with the same name.
	    */
	   @Deprecated
	   public void setValue(String key, Object value) {
	      NamedNodeMap attributes = this.node.getAttributes();
	      Attr attribute = this.node.getOwnerDocument().createAttribute(key);
	      attribute.setValue(value.toString());
	      attributes.setNamedItem(attribute);
	   }

	   /**
	    * setParent adds this configuration to the given configuration param.
	    * It makes it possible to create a configuration hierarchy.
	    *
	    * @param config parent of this configuration
	    */
	   @Deprecated
	   public void setParent(Configuration config) {
	      config.addConfiguration(this);
	   }

	   /**
	    * Returns the {@link Configuration} of the parent node.
	    * @return The {@link Configuration} of the parent node.
	    */
	   @Deprecated
	   public Configuration getParent() {
	      Node parentNode = node.getParentNode();
	      if (parentNode != null) {
	         // Wraps a new object each time; for the top element this is the owning Document node.
	         return new Configuration(parentNode);
	      } else {
	         return null;
	      }
	   }

	   @Deprecated
	   public List<String> getValueKeys() {
	      List<String> valueKeys = new ArrayList<>();
	      if (node.hasAttributes()) {
	         NamedNodeMap namedNodeMap = node.getAttributes();
	         for (int i = 0; i < namedNodeMap.getLength(); i++) {
	            valueKeys.add(namedNodeMap.item(i).getNodeName());
	         }
	      }
	      return valueKeys;
	   }

	   @Deprecated
	   public Configuration copy() {
	      // The deep clone stays owned by the same document but has no parent until it is
	      // appended.
	      Node clonedNode = node.cloneNode(true);
	      return new Configuration(clonedNode);
	   }

	   @Deprecated
	   public boolean isToBeLogged(String key) {
	      return !PROTECTED_ITEMS.contains(key);
	   }

	   @Deprecated
	   public String getConfigurationAsString() {
	      return this.toString();
	   }
	}
