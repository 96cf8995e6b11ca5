package com.elveria.platform.storage.format.io;

import java.io.IOException;

public interface OutputFile {

    /** Creates the file, failing if it cannot be created. */
    PositionOutputStream create() throws IOException;

    /** Replaces any existing file with a new, empty one. */
    PositionOutputStream createOrOverwrite() throws IOException;

    String location();
}
