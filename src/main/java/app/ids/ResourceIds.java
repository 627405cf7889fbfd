/*
 * Holds three integer identifiers as compile-time constants, inlined at every use.
 */
package app.ids;

final public class ResourceIds {
    public static final int firstId = 2130903085;
    public static final int secondId = 2130903632;
    public static final int thirdId = 2130903874;
}
