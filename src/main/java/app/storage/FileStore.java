package app.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.stream.ByteSink;
import app.stream.ByteSource;

/**
 * File operations behind one interface, so callers can swap the implementation; DEFAULT is the
 * shared instance backed by SystemFileStore.
 */
public interface FileStore {
    public static final FileStore DEFAULT = new SystemFileStore();

    void createDirectory(File file) throws IOException;

    void delete(File file);

    boolean exists(File file);

    long length(File file);

    ByteSource openInput(File file) throws FileNotFoundException;

    ByteSink openOutput(File file) throws FileNotFoundException;

    ByteSink openAppend(File file) throws FileNotFoundException;

    void rename(File from, File to);
}
