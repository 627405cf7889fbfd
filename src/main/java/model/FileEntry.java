/*
 * Holds one listed item of the folder picker: its name, its path, whether it is a directory and
 * its last-modified time. Each is set and read through a paired accessor.
 */
package model;

/**
 * One row of the folder picker.
 */
public class FileEntry {
    private String name;
    private String path;
    private boolean directory;
    /**
     * Stays 0 until setLastModified is called.
     */
    private long lastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
