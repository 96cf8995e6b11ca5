/*
 * An EvolutionManager with no state: the constructor ignores its options and client.
 */
package com.elveria.platform.client.schemachange;

import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.api.Options;

public class EvolutionManagerImpl implements EvolutionManager {

    public EvolutionManagerImpl(Options options, CZClient client) {
    }
}
