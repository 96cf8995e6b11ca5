package com.elveria.platform.client.schemachange;

/** Follows schema changes of a stream's tables. */
public interface EvolutionManager {
}
