/*
 * Collects written bytes as an ordered run of Netty buffers, each wrapping or copying the caller's
 * array, and later drains them to a FileChannel in insertion order. write stores into the next
 * slot without checking capacity, so callers must compare numComponents and readableBytes with
 * their own limits before each write. Single bytes get their own one-byte arrays from a fixed
 * pool, and release resets that pool along with the components.
 */
package com.elveria.platform.storage.format.io;

import cz.shade.io.netty.buffer.ByteBuf;
import cz.shade.io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Holds up to a fixed number of ByteBuf components that are written out to a FileChannel together.
 * It does not guarantee thread safety, and the caller needs to handle synchronization.
 */
public class CompositeByteBufHolder {
    private final int maxNumComposite;
    private final ByteBuf[] byteBufs;
    private int readableBytes;
    private int compositeIndex;
    private final byte[][] singleBytes;
    private int singleIndex;
    /*
     * When set, written bytes are copied into new buffers instead of wrapping the caller's arrays.
     */
    private volatile boolean markCopyByteBuf;

    public CompositeByteBufHolder(int maxNumComposite) {
        this.maxNumComposite = maxNumComposite;
        this.byteBufs = new ByteBuf[maxNumComposite];
        this.singleBytes = new byte[maxNumComposite][1];
        for (int i = 0; i < maxNumComposite; i++) {
            singleBytes[i] = new byte[1];
        }
    }

    public int readableBytes() {
        return readableBytes;
    }

    public int numComponents() {
        return compositeIndex;
    }

    public int maxNumComposite() {
        return maxNumComposite;
    }


    /**
     * Drains one standalone buffer completely; the loop repeats because a channel write may take
     * fewer bytes than requested, and finally releases the buffer even when a write throws.
     */
    public void transformTo(FileChannel channel, ByteBuf buf) throws IOException {
        try {
            if (buf.readableBytes() != 0) {
                while (buf.readableBytes() > 0) {
                    buf.readBytes(channel, buf.readableBytes());
                }
            }
        } finally {
            buf.release();
        }
    }

    /**
     * Writes the components in insertion order but keeps them, so release must follow, as the
     * stream flushers do.
     */
    public void transformTo(FileChannel channel) throws IOException {
        if (readableBytes > 0) {
            for (int i = 0; i < compositeIndex; i++) {
                ByteBuf buf = byteBufs[i];
                while (buf.readableBytes() > 0) {
                    buf.readBytes(channel, buf.readableBytes());
                }
            }
        }
    }

    /**
     * Resets only when bytes are held; zero-length writes add no component, so readableBytes of 0
     * means compositeIndex is also 0.
     */
    public void release() {
        if (readableBytes > 0) {
            for (int i = 0; i < compositeIndex; i++) {
                byteBufs[i].release();
                byteBufs[i] = null;
            }
            this.compositeIndex = 0;
            this.readableBytes = 0;
            this.singleIndex = 0;
        }
    }

    public void markCopyByteBuf() {
        this.markCopyByteBuf = true;
    }

    public void write(byte b) {
        writeSingleByte(b);
    }

    public void write(byte[] b) {
        writeByteBuf(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        writeByteBuf(b, off, len);
    }

    private void writeSingleByte(byte b) {
        // Each byte uses a fresh slot, since reusing one array would make every earlier wrapped
        // byte read as the latest one, e.g. writing 'a' then 'b' would drain as "bb".
        singleBytes[singleIndex][0] = b;
        writeByteBuf(singleBytes[singleIndex], 0, 1);
        singleIndex++;
    }

    private void writeByteBuf(byte[] bytes, int off, int len) {
        if (len > 0) {
            ByteBuf buf;
            // Wrapping shares the caller's array, so its contents must stay unchanged until
            // drained; after markCopyByteBuf the bytes are copied at write time instead.
            if (markCopyByteBuf) {
                buf = Unpooled.copiedBuffer(bytes, off, len);
            } else {
                buf = Unpooled.wrappedBuffer(bytes, off, len);
            }
            byteBufs[compositeIndex++] = buf;
            readableBytes += len;
        }
    }

}
