package model;

import java.util.ArrayList;
import java.util.List;

import spot.SportFileItem;

/**
 * One project (category): its spot files, the cars (devices) that take part, its customers, its
 * labels and its live stream.
 */
public class Category {
    public int id;
    public String name;
    public String description;
    public List<String> dates;
    public List<SportFileItem> files;
    public ArrayList<SpotEntry> devices;
    public List<Customer> customers;
    public String labelSide;
    public String labelRight;
    public String labelOn;
    public Stream stream;

    /** Copies every field of the given category. */
    public Category(Category category) {
        id = category.id;
        name = category.name;
        description = category.description;
        dates = category.dates;
        files = category.files;
        devices = category.devices;
        customers = category.customers;
        labelSide = category.labelSide;
        labelRight = category.labelRight;
        labelOn = category.labelOn;
        stream = category.stream;
    }

    /** The live stream; streamId is the stream URL, empty when the project has none. */
    public static class Stream {
        public String streamId;
        public String thumbnail;
    }
}
