/*
 * Holds one global, mutable switch that is false until some code sets it.
 */
package app.settings;

public class AppFlags {
    public static boolean enabled = false;
}
