package com.elveria.platform.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest {

    /** The chain BulkLoadStreamV1Adapt.close builds: every part is closed even when one throws. */
    @Test
    void everyPartRunsAndLaterErrorsAreSuppressed() {
        List<String> closed = new ArrayList<>();
        IOException e = assertThrows(IOException.class, () -> Util.tryWithFinally(() -> {
            closed.add("committer");
            throw new IOException("committer");
        }, () -> Util.tryWithFinally(() -> {
            closed.add("stream");
            throw new IOException("stream");
        }, () -> closed.add("handler"))));
        assertEquals(List.of("committer", "stream", "handler"), closed);
        assertEquals("committer", e.getMessage());
        assertEquals("stream", e.getSuppressed()[0].getMessage());
    }
}
