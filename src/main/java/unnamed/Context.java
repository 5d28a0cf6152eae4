package unnamed;

/**
 * Per-object data that the library's caller hands in; load passes none, so nothing here makes one.
 */
public interface Context {
    Context copy();

    Context create();
}
