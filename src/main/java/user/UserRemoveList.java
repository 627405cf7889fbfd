package user;

import java.util.List;

/**
 * Socket message listing the user ids to remove.
 */
public class UserRemoveList {
    public List<Integer> ids;
}
