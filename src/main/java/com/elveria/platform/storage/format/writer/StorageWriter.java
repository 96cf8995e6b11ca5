package com.elveria.platform.storage.format.writer;

import com.elveria.platform.storage.format.io.PositionOutputStream;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes elements of one file format to a stream. Closing it closes the stream.
 */
public interface StorageWriter<T> extends Closeable {

    void write(T element) throws IOException;

    /** Bytes written to the stream so far. */
    long length() throws IOException;

    interface Factory<T> {
        StorageWriter<T> create(PositionOutputStream out) throws IOException;
    }
}
