package spot;

import java.util.List;

/**
 * Socket message listing the ids of the spots to remove.
 */
public class SpotRemoveList {
    public List<Integer> ids;
}
