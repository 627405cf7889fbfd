package listeners;

/**
 * Receives the paths chosen in FolderPickerDialog when its select button is pressed.
 */
public interface SelectionListener {
    void onSelected(String[] paths);
}
