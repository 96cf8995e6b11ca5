package com.elveria.platform.catalyst.memory;

import com.elveria.platform.arrow.CZArrowSession;
import com.elveria.platform.common.CZException;

import java.io.IOException;

/** Where a row accounts for the bytes its values hold. */
public interface MemoryHolder {

    MemoryHolder NOOP_MEMORY_HOLDER = new MemoryHolder() {
        @Override
        public void allocate(long bytes) {
        }

        @Override
        public void release(long bytes) {
        }
    };

    void allocate(long bytes);

    void release(long bytes);

    /**
     * Takes bytes from HeapMemorySegmentPool.ON_HEAP; when the pool is full it flushes the session,
     * which releases the bytes of the rows it sends.
     */
    final class TrackMemoryHolder implements MemoryHolder {
        private final CZArrowSession session;

        public TrackMemoryHolder(CZArrowSession session) {
            this.session = session;
        }

        @Override
        public void allocate(long bytes) {
            if (!HeapMemorySegmentPool.ON_HEAP.allocate(bytes)) {
                try {
                    session.flush();
                } catch (IOException e) {
                    throw new CZException("Flush on full memory pool failed", e);
                }
            }
        }

        @Override
        public void release(long bytes) {
            HeapMemorySegmentPool.ON_HEAP.release(bytes);
        }
    }
}
