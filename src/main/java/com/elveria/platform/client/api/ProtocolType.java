package com.elveria.platform.client.api;

/** The wire protocol a stream speaks with the ingestion service. */
public enum ProtocolType {
    V2
}
