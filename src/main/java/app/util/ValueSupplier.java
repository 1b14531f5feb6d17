package app.util;

/** Supplies the current value. */
public interface ValueSupplier<T> {
    T get();
}
