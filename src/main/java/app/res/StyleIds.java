/*
 * Holds a single integer style resource identifier as a compile-time constant.
 */
package app.res;

public final class StyleIds {
    public static final int styleId = 2131887175;
}
