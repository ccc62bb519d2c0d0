package nextapp.af.util;

/**
 * Holds one object that a thread sets and another reads.
 */
public class ObjectReference<T> {

    private volatile T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
