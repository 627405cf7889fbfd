package utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import model.FilePickerConfig;

/**
 * Decides which files the folder picker lists: readable directories always, plain files never when
 * only directories can be picked (selection type 1), otherwise files whose name ends with one of
 * the configured extensions (all files when there are none).
 */
public class FileEntryFilter implements FileFilter {

    private final FilePickerConfig config;

    public FileEntryFilter(FilePickerConfig config) {
        this.config = config;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() && file.canRead()) {
            return true;
        }
        if (config.selectionType == 1) {
            return false;
        }
        if (config.filter == null) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.getDefault());
        for (String extension : config.filter) {
            if (name.endsWith(extension.toLowerCase(Locale.getDefault()))) {
                return true;
            }
        }
        return false;
    }
}
