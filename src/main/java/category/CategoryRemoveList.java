package category;

import java.util.List;

/**
 * Socket message listing the ids of the categories to remove.
 */
public class CategoryRemoveList {
    public List<Integer> ids;
}
