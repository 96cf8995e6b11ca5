/*
 * Writes one byte sequence through both LocalFileIO and ObjectStoreLocalFileIO and checks that the
 * file holds exactly those bytes. It then checks that overwriting replaces the content and that
 * deleteFile removes the file. A 16-byte buffer is smaller than the 100-byte write, so that write
 * cannot fit in a single buffer.
 */
package com.elveria.platform.storage.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elveria.platform.common.Configure;
import com.elveria.platform.storage.format.io.FileIO;
import com.elveria.platform.storage.format.io.PositionOutputStream;
import com.elveria.platform.storage.format.io.local.LocalFileIO;
import com.elveria.platform.storage.format.io.object.local.ObjectStoreLocalFileIO;
import com.elveria.platform.storage.format.option.FileOptions;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileIOTest {

    @TempDir
    Path dir;

    @Test
    void writesExactlyTheBytesGivenInOrder() throws Exception {
        Properties props = new Properties();
        props.setProperty("local.fileio.buffer.size", "16");
        props.setProperty("objectstore_local.fileio.buffer.size", "16");
        props.setProperty("local.fileio.max.num.composite", "4");
        props.setProperty("objectstore_local.fileio.max.num.composite", "4");
        FileOptions options = new FileOptions(new Configure(props));
        for (FileIO io : List.of(new LocalFileIO(options), new ObjectStoreLocalFileIO(options))) {
            // Each implementation writes under its own folder; sub does not exist yet, so create
            // has to make the parent folders.
            String path = dir.resolve(io.getClass().getSimpleName() + "/sub/data.bin").toString();
            // An in-memory copy of every write, used as the expected content and to check getPos.
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            try (PositionOutputStream out = io.newOutputFile(path).create()) {
                for (int i = 0; i < 10; i++) {
                    out.write('a' + i);
                    expected.write('a' + i);
                }
                byte[] small = "0123456789".getBytes();
                // Offset 2 and length 5 write only the characters 23456.
                out.write(small, 2, 5);
                expected.write(small, 2, 5);
                byte[] large = new byte[100];
                for (int i = 0; i < large.length; i++) {
                    large[i] = (byte) i;
                }
                out.write(large);
                expected.write(large);
                out.write('z');
                expected.write('z');
                // Ten single bytes, five from the slice, a hundred, and one more make 116, which
                // getPos must report before the stream closes.
                assertEquals(expected.size(), out.getPos());
                out.beforeClose();
            }
            assertArrayEquals(expected.toByteArray(), Files.readAllBytes(Path.of(path)));

            // The file exists now, so createOrOverwrite must truncate it: the result is three
            // bytes, not new written over the start of the old content.
            try (PositionOutputStream out = io.newOutputFile(path).createOrOverwrite()) {
                out.write("new".getBytes());
            }
            assertArrayEquals("new".getBytes(), Files.readAllBytes(Path.of(path)));
            io.deleteFile(path);
            assertEquals(false, Files.exists(Path.of(path)));
        }
    }
}
