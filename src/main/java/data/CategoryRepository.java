package data;

import category.CategoryList;

/**
 * Holds the current categories. getData() is null until the first sync sets them.
 */
public class CategoryRepository {
    private static CategoryRepository instance;
    private CategoryList data;

    public static CategoryRepository getInstance() {
        if (instance == null) {
            instance = new CategoryRepository();
        }
        return instance;
    }

    public CategoryList getData() {
        return data;
    }

    public void setCategories(CategoryList data) {
        this.data = data;
    }
}
