package model;

/**
 * A customer of a project; only the id is used.
 */
public class Customer {
    public int id;
}
