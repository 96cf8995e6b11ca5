/*
 * Opens local files for writing by creating a LocalOutputFile for each path. It passes on a buffer
 * size and a component limit read once from file configuration, 8192 bytes and 1024 components by
 * default. Deletes go through FileUtils.
 */
package com.elveria.platform.storage.format.io.local;

import com.elveria.platform.storage.format.io.FileIO;
import com.elveria.platform.storage.format.io.OutputFile;
import com.elveria.platform.storage.format.option.FileOptions;
import com.elveria.platform.storage.format.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * FileIO implementation for local filesystem.
 */
public class LocalFileIO implements FileIO {
    private final FileOptions fileOptions;
    private final int bufSize;
    private final int maxNumComposite;


    public LocalFileIO(FileOptions fileOptions) {
        this.fileOptions = fileOptions;
        bufSize = fileOptions.fileConfigure().getInt("local.fileio.buffer.size", 8192);
        maxNumComposite = fileOptions.fileConfigure().getInt("local.fileio.max.num.composite", 1024);
    }

    @Override
    public OutputFile newOutputFile(String path) {
        return new LocalOutputFile(new File(path), bufSize, maxNumComposite);
    }

    @Override
    public void deleteFile(String path) throws IOException {
        FileUtils.deleteFile(new File(path));
    }

}
