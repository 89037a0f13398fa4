package unnamed;

/**
 * The pool of Arena's temporary objects that are not vectors or matrices; sized with the others
 * in Arena.initPools.
 */
public final class Pools {
    /**
     * Takes its size like the vector and matrix pools, but keeps nothing.
     */
    public static void initPool(int size) {
    }
}
