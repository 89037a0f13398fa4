package unnamed;

/**
 * Tile searches over the level; originTile is the level's first tile, set when a level loads.
 */
public final class Searcher {
    /**
     * A plain static int: zero until the first level sets it.
     */
    public static int originTile;
}
