/*
 * Produces a value of type V on each call to make().
 */
package app.ui;

public interface ValueFactory<V> {
    V make();
}
