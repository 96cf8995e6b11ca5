package com.elveria.platform.common;

import java.io.Serializable;
import java.util.Properties;

/**
 * Typed read access to a set of properties. Every getter returns the default when the key is
 * absent.
 */
public class Configure implements Serializable {
    private final Properties properties;

    public Configure(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getLong(String key, long defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public double getDouble(String key, double defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Double.parseDouble(value.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * The entries whose key starts with prefix, with prefixToStrip removed from the front of each
     * key. A value of null is replaced by defaultValue.
     */
    public Properties getProperties(String prefix, String prefixToStrip, String defaultValue) {
        Properties result = new Properties();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String name = key.startsWith(prefixToStrip) ? key.substring(prefixToStrip.length()) : key;
                result.setProperty(name, properties.getProperty(key, defaultValue));
            }
        }
        return result;
    }
}
