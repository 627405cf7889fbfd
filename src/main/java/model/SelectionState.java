/*
 * The list is static, so the selection outlives any single dialog or list until clearSelection
 * empties it.
 */
package model;

import java.util.ArrayList;

/**
 * The paths picked in the folder picker, shared by the dialog and its list.
 */
public class SelectionState {
    private static final ArrayList<String> selectedPaths = new ArrayList<>();

    public static void add(String path) {
        // Each path is held once. Adding a path again keeps its first position and leaves the
        // count unchanged.
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
        }
    }

    public static void remove(String path) {
        selectedPaths.remove(path);
    }

    public static boolean contains(String path) {
        return selectedPaths.contains(path);
    }

    public static String[] getSelectedPaths() {
        return selectedPaths.toArray(new String[0]);
    }

    public static int getSelectedCount() {
        return selectedPaths.size();
    }

    public static void clearSelection() {
        selectedPaths.clear();
    }
}
