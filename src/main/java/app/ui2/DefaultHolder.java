/*
 * A final class with no fields, constructors or methods of its own.
 */
package app.ui2;

public final class DefaultHolder {
}
