package org.velvevex.wisdom.data.maps;

/**
 * Local data used to generate surrounding tiles.
 * <p>
 * Each entry of {@link MapStaticData#TILES} is an index into {@link MapStaticData#TILE_NAMES}.
 */
public class MapStaticData {
    /**
     * Name of resources to use.
     */
    public static final String[] TILE_NAMES = {"placeholder_tile", "map_tile_earth_hill_004", "map_tile_earth_swamp_002", "map_tile_earth_hill_006", "map_tile_water_shore_026", "map_tile_water_shore_025", "map_tile_water_basic", "map_tile_earth_swamp_001", "map_tile_earth_swamp_003", "map_tile_earth_swamp_004", "map_tile_water_shore_013", "map_tile_water_shore_001", "map_tile_water_shore_014", "map_tile_earth_swamp_005", "map_tile_earth_swamp_006", "map_tile_earth_swamp_007", "map_tile_earth_swamp_008", "map_tile_earth_hill_005", "map_tile_water_shore_022", "map_tile_earth_swamp_009", "map_tile_earth_swamp_010", "map_tile_water_shore_lake_003", "map_tile_earth_hill_001", "map_tile_water_shore_027", "map_tile_water_shore_018", "map_tile_water_shore_lake_002", "map_tile_earth_hill_003", "map_tile_water_shore_017", "map_tile_water_shore_011", "map_tile_water_shore_008", "map_tile_water_shore_lake_005", "map_tile_water_shore_024", "map_tile_water_shore_006", "map_tile_water_shore_003", "map_tile_water_shore_023", "map_tile_water_shore_007", "map_tile_earth_hill_002", "map_tile_water_shore_020", "map_tile_water_shore_012", "map_tile_water_shore_010", "map_tile_water_shore_019", "map_tile_water_shore_016", "map_tile_water_shore_009", "map_tile_water_shore_002", "map_tile_water_shore_island_001", "map_tile_water_shore_021", "map_tile_water_shore_015", "map_tile_water_shore_028", "map_tile_water_shore_005", "map_tile_water_shore_lake_004", "map_tile_water_shore_004", "map_tile_water_shore_island_002", "map_tile_water_shore_lake_001"};


    /**
     * Pre-generated tile pieces. The rows are read bottom-up to align as in tile set.
     */
    public static final int[][] TILES = {
        {1, 2, 3, 4, 5, 6},
        {7, 8, 9, 10, 11, 12},
        {13, 14, 15, 16, 17, 18},
        {3, 19, 20, 21, 22, 23},
        {17, 22, 8, 7, 3, 17},
        {24, 25, 26, 13, 15, 1},
        {27, 28, 29, 3, 2, 30},
        {31, 32, 33, 19, 9, 14},
        {34, 35, 36, 8, 16, 14},
        {1, 26, 7, 20, 13, 17},
        {4, 28, 37, 15, 38, 39},
        {18, 6, 40, 41, 5, 42},
        {10, 43, 31, 6, 6, 6},
        {3, 17, 23, 11, 12, 44},
        {14, 1, 21, 45, 46, 32},
        {2, 15, 22, 34, 47, 48},
        {9, 49, 45, 29, 26, 22},
        {4, 41, 46, 40, 24, 1},
        {5, 44, 32, 47, 33, 38},
        {12, 50, 48, 25, 22, 10},
        {10, 35, 2, 26, 3, 17},
        {7, 19, 13, 8, 22, 4},
        {14, 20, 15, 45, 41, 5},
        {22, 9, 3, 18, 6, 51},
        {39, 2, 13, 23, 31, 6},
        {42, 37, 8, 7, 10, 47},
        {47, 33, 19, 17, 30, 21},
        {52, 9, 14, 38, 41, 39},
        {3, 16, 17, 23, 12, 42},
        {22, 19, 25, 49, 18, 44},
    };

}
