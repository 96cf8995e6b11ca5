/*
 * Represents one local file path and opens a buffered, position-tracking stream on it, either
 * after a plain create or after deleting whatever file is there.
 */
package com.elveria.platform.storage.format.io.local;

import com.elveria.platform.storage.format.io.OutputFile;
import com.elveria.platform.storage.format.io.PositionOutputStream;
import com.elveria.platform.storage.format.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalOutputFile implements OutputFile {
    private final File file;
    private final int bufSize;
    private final int maxNumComposite;

    public LocalOutputFile(File file, int bufSize, int maxNumComposite) {
        this.file = file;
        this.bufSize = bufSize;
        this.maxNumComposite = maxNumComposite;
    }

    @Override
    public PositionOutputStream create() throws IOException {
        // A false result from createFile becomes an IOException naming the path, and no stream is
        // opened.
        if (!FileUtils.createFile(file)) {
            throw new IOException("create file failed." + file.getPath());
        }
        return new LocalPositionOutputStream(new FileOutputStream(file), bufSize, maxNumComposite);
    }

    @Override
    public PositionOutputStream createOrOverwrite() throws IOException {

        // Deletes first and then creates; if either step returns false, an IOException is thrown
        // before any stream is opened.
        if (!FileUtils.deleteFile(file)) {
            throw new IOException("overwrite create file failed." + file.getPath());
        }
        if (!FileUtils.createFile(file)) {
            throw new IOException("create file failed." + file.getPath());
        }
        return new LocalPositionOutputStream(new FileOutputStream(file), bufSize, maxNumComposite);
    }

    @Override
    public String location() {
        return file.getPath();
    }
}
