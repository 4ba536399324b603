package com.telmerex.configuration;

/**
 * Thrown when a configuration value is missing, can not be parsed or can not be decrypted.
 */
public class ConfigurationException extends Exception {

	/**
	 * Fixed at 1, as for any Serializable class whose serialized form has not changed
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the problem
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message description of the problem
	 * @param cause the exception that caused it
	 */
	public ConfigurationException(String message, Throwable cause) {
		// Keeps the underlying parse or decryption error as the cause.
		super(message, cause);
	}
}
