package payload;

import java.util.ArrayList;

import account.LoginResponse;

import category.CategoryList;

import model.Category;

/**
 * Sync sent to the mobile: the user and the categories.
 */
public class MobileSyncMessage {
    public LoginResponse.Account user;
    public ArrayList<Category> categories;

    public CategoryList getCategories() {
        return new CategoryList(categories);
    }
}
