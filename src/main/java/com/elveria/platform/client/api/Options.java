/*
 * Holds a real-time stream's settings as a single Properties object that a Builder fills and build
 * hands over. getConfigure reads it with typed defaults, and the protocol is always V2.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.common.Configure;

import java.io.Serializable;
import java.util.Properties;

/**
 * Options of a real-time stream: properties read through getConfigure.
 */
public final class Options implements Serializable {
    private final Properties properties;

    private Options(Properties properties) {
        this.properties = properties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Configure getConfigure() {
        // Each call wraps the same Properties, so every Configure returned sees the same values.
        return new Configure(properties);
    }

    public ProtocolType getProtocolType() {
        return ProtocolType.V2;
    }

    public static class Builder {

        private final Properties properties = new Properties();

        public Builder withProperties(Object key, Object value) {
            this.properties.put(key, value);
            return this;
        }

        public Builder withProperties(Properties properties) {
            if (properties != null && !properties.isEmpty()) {
                this.properties.putAll(properties);
            }
            return this;
        }

        public Options build() {
            // The builder's own Properties object is passed on, not copied, so properties added to
            // this builder after build also show in the built Options.
            return new Options(properties);
        }
    }
}
