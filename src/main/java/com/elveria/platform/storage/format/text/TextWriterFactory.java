package com.elveria.platform.storage.format.text;

import com.elveria.platform.storage.format.io.PositionOutputStream;
import com.elveria.platform.storage.format.writer.StorageWriter;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes each element's string form as one line in the given charset. The element renders
 * itself, as text or as a JSON object; the flag only says which.
 */
public class TextWriterFactory<T> implements StorageWriter.Factory<T> {
    private final boolean jsonFormat;
    private final String charsetName;

    public TextWriterFactory(boolean jsonFormat, String charsetName) {
        this.jsonFormat = jsonFormat;
        this.charsetName = charsetName;
    }

    @Override
    public StorageWriter<T> create(PositionOutputStream out) {
        Charset charset = Charset.forName(charsetName);
        return new StorageWriter<T>() {
            @Override
            public void write(T element) throws IOException {
                // A new array each line: the stream may keep it until it flushes.
                out.write((element + "\n").getBytes(charset));
            }

            @Override
            public long length() throws IOException {
                return out.getPos();
            }

            @Override
            public void close() throws IOException {
                out.beforeClose();
                out.close();
            }
        };
    }
}
