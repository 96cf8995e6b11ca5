package com.elveria.platform.bulkload.adapt;

import java.io.Serializable;

/**
 * One file staged by a writer, waiting to be loaded by the committer.
 */
public class Committable implements Serializable {
    private final String path;

    public Committable(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
