/*
 * Abstraction over file operations, with reads and writes going through okio Source and Sink
 * streams. DEFAULT is a shared SystemFileStore instance for callers that need no substitute.
 */
package app.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.Sink;
import okio.Source;

public interface FileStore {
    public static final FileStore DEFAULT = new SystemFileStore();

    void createDirectory(File file) throws IOException;

    void delete(File file);

    boolean exists(File file);

    long length(File file);

    Source openInput(File file) throws FileNotFoundException;

    Sink openOutput(File file) throws FileNotFoundException;

    Sink openAppend(File file) throws FileNotFoundException;

    void rename(File from, File to);
}
