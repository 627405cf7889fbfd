package category;

import java.util.ArrayList;

import model.Category;

/**
 * The list of categories held by CategoryRepository.
 */
public class CategoryList {
    public ArrayList<Category> categories;

    public CategoryList(ArrayList<Category> categories) {
        this.categories = categories;
    }
}
