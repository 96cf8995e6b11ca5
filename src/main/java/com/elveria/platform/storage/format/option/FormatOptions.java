/*
 * Pairs a storage write's file format type with that format's settings, read through a Configure.
 * ParquetFormat's writer factory function receives these options but ignores them.
 */
package com.elveria.platform.storage.format.option;

import com.elveria.platform.bulkload.FileFormatType;
import com.elveria.platform.common.Configure;

import java.io.Serializable;

public class FormatOptions implements Serializable {
    private final FileFormatType format;
    private final Configure formatConfigure;

    public FormatOptions(FileFormatType format, Configure formatConfigure) {
        this.format = format;
        this.formatConfigure = formatConfigure;
    }

    public FileFormatType format() {
        return format;
    }

    public Configure formatConfigure() {
        return formatConfigure;
    }
}
