package payload;

import java.util.ArrayList;

import account.LoginResponse;

import category.CategoryList;

import model.Category;

import spot.SportFileItem;
import spot.SpotList;

/**
 * Full sync sent when the device comes online: the user, the categories and both spot lists.
 */
public class DeviceSyncMessage {
    public LoginResponse.Account user;
    public ArrayList<Category> categories;
    public ArrayList<SportFileItem> privateSpots;
    public ArrayList<SportFileItem> publicSpots;

    public CategoryList getCategories() {
        return new CategoryList(categories);
    }

    public SpotList getPrivateSpots() {
        return new SpotList(privateSpots);
    }

    public SpotList getPublicSpots() {
        return new SpotList(publicSpots);
    }
}
