package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import model.FileEntry;

/**
 * Folder reading and the storage permission check for the folder picker.
 */
public class FileScanner {

    /**
     * Appends the readable entries of dir that pass the filter, directories first and then by
     * name, after whatever the list already holds (the '...' parent row stays first).
     */
    public static ArrayList<FileEntry> loadEntries(ArrayList<FileEntry> entries, File dir, FileEntryFilter filter) {
        int start = entries.size();
        File[] files = dir.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                if (file.canRead()) {
                    FileEntry entry = new FileEntry();
                    entry.setName(file.getName());
                    entry.setDirectory(file.isDirectory());
                    entry.setPath(file.getAbsolutePath());
                    entry.setLastModified(file.lastModified());
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries.subList(start, entries.size()), (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
        });
        return entries;
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
