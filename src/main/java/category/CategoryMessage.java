package category;

import model.Category;

/**
 * Socket message carrying one updated category.
 */
public class CategoryMessage {
    public Category category;
}
