package model;

import java.io.File;

/**
 * Settings of the folder picker.
 */
public class FilePickerConfig {
    /** 0: a single pick. */
    public int mode;
    public int selectionType;
    public File rootDir;
    /** Shown when rootDir is not an existing directory. */
    public File fallbackDir;
    public File initialDir;
    /** File extensions to list; null lists all. */
    public String[] filter;
}
