/*
 * Defines a storage handler that yields a per-table Format, which turns format options into a
 * writer factory and supplies the row object that writers consume.
 */
package com.elveria.platform.storage.format;

import com.elveria.platform.storage.format.option.FormatOptions;
import com.elveria.platform.storage.format.writer.StorageWriter;

import java.util.function.Function;

public interface StorageHandler<CommT> extends AutoCloseable {

    <Input> Format<Input> getTargetFormat(TableFormat table);

    interface Format<InputT> {

        Function<FormatOptions, StorageWriter.Factory<InputT>> getStorageWriterFactoryFunction();

        InputT getTargetRow();
    }
}
