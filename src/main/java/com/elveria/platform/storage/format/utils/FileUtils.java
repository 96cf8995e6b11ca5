package com.elveria.platform.storage.format.utils;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the missing parent folders and then the file. False when the file already exists or
     * cannot be made.
     */
    public static boolean createFile(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            return false;
        }
        return file.createNewFile();
    }

    /**
     * True when the file is gone afterwards, also when it never existed.
     */
    public static boolean deleteFile(File file) {
        return file.delete() || !file.exists();
    }
}
