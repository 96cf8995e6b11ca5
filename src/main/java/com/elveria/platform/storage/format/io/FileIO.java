/*
 * Creates and deletes files by path for storage writers.
 */
package com.elveria.platform.storage.format.io;

import java.io.IOException;

public interface FileIO {

    OutputFile newOutputFile(String path);

    void deleteFile(String path) throws IOException;
}
