/*
 * Holds static lookup tables: direction masks and offsets, bung coordinate sets, and arrays read
 * from the speed.dat resource. load() first scales the bung coordinates in place by 1.5, then
 * reads short arrays from the stream one after another, in an order that must match the file's
 * layout. Ball offsets are scaled the same way after reading.
 */
import java.io.DataInputStream;
import java.io.InputStream;

class TabData {
    // Direction bit masks (1 = up, 2 = down, 4 = left, 8 = right) per direction index.
    static final short directionMasks[] = {1, 9, 8, 10, 2, 6, 4, 5};
    // Inverse of directionMasks: direction index per mask, -1 for none.
    static final short maskToDirection[] = {-1, 0, 4, 0, 6, 7, 5, 0, 2, 1, 3};
    // (dx, dy) pairs per direction index.
    static final short directionOffsets[] = {0, -1, 1, -1, 1, 0, 1, 1,
            0, 1, -1, 1, -1, 0, -1, -1};
    static short ballOffsets[];
    static short sidestepFlags[][];
    static short attackerGrid[];
    static short defenderGrid[];
    static short midfieldGrid[];

    /**
     * Ten groups of two or four (x, y) pairs, enlarged by load().
     */
    static short bungPositions[][][] = {
            {{32, 64}, {32, 224}, {112, 64}, {112, 224}},

            {{72, 64}, {72, 224}},

            {{40, 24}, {104, 24}, {40, 256}, {104, 256}},

            {{64, 56}, {80, 56}, {64, 224}, {80, 224}},

            {{48, 128}, {96, 128}, {48, 160}, {96, 160}},

            {{24, 32}, {120, 32}, {24, 248}, {120, 248}},

            {{32, 40}, {56, 112}, {88, 176}, {112, 240}},

            {{72, 96}, {16, 144}, {128, 144}, {72, 192}},

            {{48, 64}, {96, 64}, {48, 216}, {96, 216}},

            {{72, 40}, {72, 64}, {72, 216}, {72, 240}}
    };

    static short tackleOutcomes[];

    static void load() {

        // Scale all bung coordinates by 1.5.
        for (int i = 0; i < bungPositions.length; ++i) {
            for (int j = 0; j < bungPositions[i].length; ++j) {
                for (int k = 0; k < bungPositions[i][j].length; ++k) {
                    // Integer math truncates: 24 becomes 36, while an odd 5 would give 7. Scaling
                    // is in place, so each further load() call enlarges the values again.
                    bungPositions[i][j][k] = (short) ((bungPositions[i][j][k] * 3) / 2);
                }
            }
        }

        try {
            // GameCanvas.activeCanvas must be set before this runs; otherwise the null dereference
            // falls into the catch below.
            InputStream is = GameCanvas.activeCanvas.getClass().getResourceAsStream("speed.dat");
            DataInputStream dis = new DataInputStream(is);

            // The first array in the file is read and discarded.
            GameUtils.readShortArray(dis);
            ballOffsets = GameUtils.readShortArray(dis);

            // Scale all ball offsets by 1.5.
            for (int i = 0; i < ballOffsets.length; ++i)
                ballOffsets[i] = (short) ((ballOffsets[i] * 3) / 2);

            // Reads are sequential, so moving any of these lines shifts every table that follows.
            sidestepFlags = GameUtils.readShortArrays(dis);
            attackerGrid = GameUtils.readShortArray(dis);
            defenderGrid = GameUtils.readShortArray(dis);
            midfieldGrid = GameUtils.readShortArray(dis);
            tackleOutcomes = GameUtils.readShortArray(dis);
            is.close();
            GameUtils.logInfo("Tabs loaded.");
        } catch (Exception ex) {
            // A failure is only logged; tables not yet read keep their earlier values, which may
            // be null.
            GameUtils.logInfo("ERROR LOADING: " + ex);
        }
    }
}
