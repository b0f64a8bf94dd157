// Stand-in for the Paper API exception org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be parsed into sections. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

}
