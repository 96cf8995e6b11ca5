/*
 * Carries the file-level settings of a storage write as one serializable Configure.
 */
package com.elveria.platform.storage.format.option;

import com.elveria.platform.common.Configure;

import java.io.Serializable;

public class FileOptions implements Serializable {
    private final Configure fileConfigure;

    public FileOptions(Configure fileConfigure) {
        this.fileConfigure = fileConfigure;
    }

    public Configure fileConfigure() {
        return fileConfigure;
    }
}
