/*
 * Holds a single integer layout resource identifier as a compile-time constant.
 */
package app.res;

public final class LayoutIds {
    public static final int layoutId = 2130903347;
}
