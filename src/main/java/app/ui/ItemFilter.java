/*
 * Declares a one-method predicate that decides whether an item passes.
 */
package app.ui;

public interface ItemFilter<T> {
    boolean test(T item);
}
