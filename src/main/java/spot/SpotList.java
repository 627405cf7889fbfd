package spot;

import java.util.ArrayList;

/**
 * A list of spots, as the spot stores hold it.
 */
public class SpotList {
    public ArrayList<SportFileItem> items;

    public SpotList(ArrayList<SportFileItem> items) {
        this.items = items;
    }
}
