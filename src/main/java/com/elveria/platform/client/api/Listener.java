package com.elveria.platform.client.api;

/** Told of the outcome of each flush that sent rows. */
public interface Listener {

    /** error is null when the service took the rows. */
    void onFlush(int rowCount, Throwable error);
}
