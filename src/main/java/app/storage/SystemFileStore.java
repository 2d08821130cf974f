/*
 * Implements FileStore with java.io.File operations and okio sources and sinks.
 */
package app.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * FileStore over java.io.File, with okio streams.
 */
public final class SystemFileStore implements FileStore {

    @Override
    public void createDirectory(File file) throws IOException {
        // An existing directory passes; otherwise a false result from mkdirs becomes an
        // IOException.
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("failed to create directory " + file);
        }
    }

    @Override
    public void delete(File file) {
        // The boolean result is ignored, so deleting a missing file does nothing.
        file.delete();
    }

    @Override
    public boolean exists(File file) {
        return file.exists();
    }

    @Override
    public long length(File file) {
        return file.length();
    }

    @Override
    public Source openInput(File file) throws FileNotFoundException {
        return Okio.source(file);
    }

    @Override
    public Sink openOutput(File file) throws FileNotFoundException {
        return Okio.sink(file);
    }

    @Override
    public Sink openAppend(File file) throws FileNotFoundException {
        // Writes go after the existing bytes, and the file is created if it is absent.
        return Okio.appendingSink(file);
    }

    @Override
    public void rename(File from, File to) {
        // The target is deleted first because File.renameTo can fail when the target exists on
        // some platforms; neither result is checked, so a failed rename leaves no file at the
        // target.
        to.delete();
        from.renameTo(to);
    }
}
