package com.elveria.platform.storage.format.io;

/**
 * An output stream that knows how many bytes it has accepted. It is also an iceberg stream, so
 * iceberg's file IO can hand it out as it is.
 */
public abstract class PositionOutputStream extends cz.shade.org.apache.iceberg.io.PositionOutputStream {

    /**
     * Called by a writer before it writes its last bytes on close: from then on the stream may no
     * longer keep references to the caller's arrays.
     */
    public abstract void beforeClose();
}
