/*
 * Buffers writes to a local file as a batch of Netty buffers and writes that batch to the file
 * channel when adding more would cross the byte or component limit, on flush and on close. pos
 * grows by every accepted byte, so getPos reports the logical length including bytes not yet
 * written. beforeClose makes the holder copy incoming bytes from then on, so caller arrays are not
 * referenced after a write returns.
 */
package com.elveria.platform.storage.format.io.object.local;

import com.elveria.platform.storage.format.io.CompositeByteBufHolder;
import com.elveria.platform.storage.format.io.PositionOutputStream;

import cz.shade.io.netty.buffer.Unpooled;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ObjectStoreLocalPositionOutputStream extends PositionOutputStream {
    private final FileOutputStream fileOutputStream;
    private final FileChannel fileChannel;
    private final long maxBufSize;
    private final CompositeByteBufHolder compositeByteBuf;
    private long pos;

    public ObjectStoreLocalPositionOutputStream(FileOutputStream fileOutputStream, int maxBufSize, int maxNumComposite) {
        this.fileOutputStream = fileOutputStream;
        this.fileChannel = fileOutputStream.getChannel();
        this.maxBufSize = maxBufSize;
        this.compositeByteBuf = new CompositeByteBufHolder(maxNumComposite);
    }

    @Override
    public long getPos() throws IOException {
        return pos;
    }

    @Override
    public void write(int b) throws IOException {
        writeSingleByte((byte) b);
        pos += 1;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        writeByteBuf(bytes, 0, bytes.length);
        pos += bytes.length;
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        writeByteBuf(bytes, off, len);
        pos += len;
    }

    @Override
    public void flush() throws IOException {
        flushCompositeByteBuf();
    }

    private void writeSingleByte(byte b) {
        if (shouldFlushComposite(1)) {
            flushCompositeByteBuf();
        }
        compositeByteBuf.write(b);
    }

    private void writeByteBuf(byte[] bytes, int off, int len) throws IOException {
        // An oversized write drains the pending batch first to keep bytes in call order, then goes
        // directly to the channel. With a limit of 8192, 9000 bytes bypass the batch and 4000
        // bytes join it.
        if (len > maxBufSize) {
            flushCompositeByteBuf();
            compositeByteBuf.transformTo(fileChannel, Unpooled.wrappedBuffer(bytes, off, len));
            return;
        }
        if (shouldFlushComposite(len)) {
            flushCompositeByteBuf();
        }
        compositeByteBuf.write(bytes, off, len);
    }

    /**
     * True when the held bytes plus the new ones exceed the limit, or when all component slots are
     * full; e.g. 8100 held plus 100 new exceeds 8192.
     */
    private boolean shouldFlushComposite(int size) {
        return compositeByteBuf.readableBytes() + size > maxBufSize ||
                compositeByteBuf.numComponents() >= compositeByteBuf.maxNumComposite();
    }

    /**
     * Any channel failure surfaces as an unchecked exception, and release still runs, so the
     * failed batch is discarded.
     */
    private void flushCompositeByteBuf() {
        try {
            compositeByteBuf.transformTo(fileChannel);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            compositeByteBuf.release();
        }
    }

    @Override
    public void beforeClose() {
        compositeByteBuf.markCopyByteBuf();
    }

    @Override
    public void close() throws IOException {
        try {
            // flush buffer
            flushCompositeByteBuf();
        } finally {
            try {
                try {
                    // Under enabled assertions, this confirms that every counted byte reached the
                    // channel; the channel and stream close even if the final flush or the
                    // assertion throws.
                    assert pos == fileChannel.position();
                } finally {
                    fileChannel.close();
                    fileOutputStream.close();
                }
            } finally {
                if (compositeByteBuf != null) {
                    compositeByteBuf.release();
                }
            }
        }

    }
}
