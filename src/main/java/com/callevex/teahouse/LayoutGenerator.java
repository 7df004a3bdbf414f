/*
 * Builds a stacked tile board from a seed. generate lays ground tiles in a footprint chosen by
 * family (base), may thin beginner rows (splitRows), then rebuilds the upper layers (upper) until
 * the count is near the budget, and finally trims or pads to an even count in range (fit).
 * Positions are in half-tile cells: each tile covers a 2 by 2 block of cells from its (x, y)
 * origin, and layer 0 is the ground. Every placement goes through Shape, which rejects overlaps
 * within a layer and any upper tile not fully resting on the layer below. Every random choice is
 * drawn from one Random in a fixed order.
 */
package com.callevex.teahouse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Shape-driven generator. Every board grows from a continuous height-field, so
 * all of its tiles vary smoothly together.
 */
public final class LayoutGenerator {

    /** Field family. */
    public enum Family { PYRAMID, STAIRS, WINGS, ISLANDS, ASYMMETRIC, CENTRAL }

    /** The beginner tier draws from every family except ASYMMETRIC. */
    private static final Family[] SIMPLE = {
            Family.PYRAMID, Family.STAIRS, Family.WINGS, Family.ISLANDS, Family.CENTRAL
    };

    /** A generated board: three parallel arrays. */
    public static final class Layout {
        public final Family family;
        /**
         * xs and ys hold each tile's origin in cells and zs its layer; index i across the three
         * arrays is one tile, in the order Shape.tiles held them.
         */
        public final int[] xs;
        public final int[] ys;
        public final int[] zs;

        Layout(Family family, List<int[]> tiles) {
            this.family = family;
            xs = new int[tiles.size()];
            ys = new int[tiles.size()];
            zs = new int[tiles.size()];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = tiles.get(i)[0];
                ys[i] = tiles.get(i)[1];
                zs[i] = tiles.get(i)[2];
            }
        }
    }

    private LayoutGenerator() {
    }

    /**
     * The seed picks the family and then feeds the same Random to every later choice, so one seed
     * and difficulty always give the same board.
     */
    public static Layout generate(Difficulty difficulty, long seed) {
        Random rng = new Random(seed);
        Family[] families = difficulty == Difficulty.BEGINNER
                ? SIMPLE : Family.values();
        Family family = families[rng.nextInt(families.length)];
        return generate(difficulty, family, rng);
    }

    /**
     * The column count is drawn uniformly from minCols to maxCols inclusive; for a range of 8 to
     * 12 that is 8 plus nextInt(5).
     */
    static Layout generate(Difficulty difficulty, Family family, Random rng) {
        Shape shape = new Shape();
        Field field = base(family, difficulty, difficulty.minCols
                + rng.nextInt(difficulty.maxCols - difficulty.minCols + 1), rng, shape);
        if (difficulty == Difficulty.BEGINNER) {
            splitRows(shape, rng); // open gaps in alternate rows
        }
        // Ground tiles fill the first baseSize entries and upper only appends after them, so each
        // retry below clears exactly the upper layers.
        int baseSize = shape.tiles.size();

        // Beginner boards scale the height-field down, so they stack lower.
        double power = difficulty == Difficulty.BEGINNER ? 0.6 + rng.nextDouble() * 0.25 : 1.0;
        // Up to ten tries. A result more than four tiles over maxTiles lowers power by 10% and
        // retries, so 0.8 becomes 0.72. After the tenth try the last result stands and fit trims
        // the surplus.
        for (int attempt = 0; attempt < 10; attempt++) {
            shape.tiles.subList(baseSize, shape.tiles.size()).clear();
            upper(difficulty, rng, shape, field, power);
            if (shape.tiles.size() <= difficulty.maxTiles + 4) {
                break;
            }
            power *= 0.9; // too crowded: take the height back down
        }
        fit(difficulty, rng, shape);
        return new Layout(family, shape.tiles);
    }

    /** A height-field is a pure function so every tile reads the same surface. */
    interface Field {
        /**
         * Gives a target stack height at a point in cells. upper reads it at a candidate's centre
         * (x + 1, y + 1) and keeps layer L only where height times power exceeds L.
         */
        double height(double cellX, double cellY);
    }

    /**
     * The returned field reads the Box of the finished footprint, so the box is always taken after
     * the ground tiles are placed.
     */
    private static Field base(Family family, Difficulty difficulty, int cols, Random rng, Shape shape) {
        int rows = difficulty.rows;
        int maxLayers = difficulty.maxLayers;
        switch (family) {
            case PYRAMID: {
                // Rows narrow with their distance from the middle row.
                double taper = 0.6 + rng.nextDouble() * 0.9;
                double half = (rows - 1) / 2.0;
                for (int row = 0; row < rows; row++) {
                    // Offsetting by the missing width in cells centres the row. With cols 8, rows
                    // 5 and taper 1.0, row 0 keeps 8 - 2*2 = 4 tiles from cell 4, while row 2
                    // keeps all 8 from cell 0.
                    int rowCols = Math.max(2, cols - 2 * (int) Math.round(Math.abs(row - half) * taper));
                    for (int col = 0; col < rowCols; col++) {
                        shape.add((cols - rowCols) + col * 2, row * 2, 0);
                    }
                }
                Box box = shape.box();
                // Chebyshev falloff gives square contours: maxLayers + 0.6 at the centre and 0.6
                // at the box edge.
                return (x, y) -> maxLayers * (1
                        - Math.max(Math.abs(x - box.cx) / box.ex,
                        Math.abs(y - box.cy) / box.ey)) + 0.6;
            }
            case CENTRAL: {
                // Diamond footprint plus a full middle row and centre column;
                // the height falls off radially from the centre.
                double cx = (cols - 1) / 2.0;
                double cy = (rows - 1) / 2.0;
                double flare = 0.85 + rng.nextDouble() * 0.35;
                // Half-width of the always-filled centre column band.
                double mid = rng.nextBoolean() ? 0.6 : 1.1;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        double diamond = Math.abs(col - cx) / (cols / 2.0)
                                + Math.abs(row - cy) / (rows / 2.0);
                        // The middle-row test keeps one row when rows is odd and two when even.
                        // With odd cols, mid 0.6 keeps one centre column and 1.1 keeps three.
                        if (diamond <= flare || Math.abs(row - cy) < 0.6 || Math.abs(col - cx) < mid) {
                            shape.add(col * 2, row * 2, 0);
                        }
                    }
                }
                Box box = shape.box();
                // Elliptical falloff peaks at maxLayers + 1.2 and reaches 0.4 at the box edge; box
                // corners fall below zero.
                return (x, y) -> (maxLayers + 0.8)
                        * (1 - Math.hypot((x - box.cx) / box.ex, (y - box.cy) / box.ey)) + 0.4;
            }
            case STAIRS: {
                // pitch is the sideways shift per row in cells: 1 is half a tile, 2 a whole tile.
                int pitch = 1 + rng.nextInt(2);
                int dir = rng.nextBoolean() ? 1 : -1;
                // The band narrows as the shift accumulates, with at least three columns kept;
                // cols 10, rows 6 and pitch 2 give 10 - 6*2/2 = 4.
                int width = Math.max(3, cols - rows * pitch / 2);
                for (int row = 0; row < rows; row++) {
                    int shift = (dir > 0 ? row : rows - 1 - row) * pitch;
                    // Each row may start one column in and end one short, roughening both edges.
                    int from = rng.nextInt(2);
                    int span = width - rng.nextInt(2);
                    for (int col = from; col < from + span; col++) {
                        shape.add(col * 2 + shift, row * 2, 0);
                    }
                }
                Box box = shape.box();
                boolean slowEnd = rng.nextBoolean();
                return (x, y) -> {
                    // t goes from 0 at the leftmost origin to 1 at the rightmost; Math.max stops a
                    // single-column footprint from dividing by zero. slowEnd picks which end is
                    // high, from 0.7 up to maxLayers * 0.95 + 0.7.
                    double t = (x - box.minX) / Math.max(1, box.maxX - box.minX);
                    return (slowEnd ? t : 1 - t) * maxLayers * 0.95 + 0.7;
                };
            }
            case WINGS: {
                int body = cols / 3;
                // Subtracting the parity mismatch gives the body the same parity as cols, so from
                // centres it exactly: cols 10 gives wide 2 and from 4; cols 9 gives wide 3 and
                // from 3.
                int wide = Math.max(2, body - (body + cols) % 2);
                int from = (cols - wide) / 2;
                boolean asymmetric = difficulty != Difficulty.BEGINNER;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < wide; col++) {
                        shape.add((from + col) * 2, row * 2, 0);
                    }
                    // A wing is from columns long in row 0 and shrinks toward 45% of that by the
                    // last row, minus an optional column, never below one.
                    int span = Math.max(1, (int) Math.round(from * (1 - 0.55 * row / Math.max(1, rows - 1)))
                            - rng.nextInt(2));
                    int bump = asymmetric && row % 2 == 1 ? 1 : 0; // odd rows start one column further out
                    for (int col = 0; col < span - bump; col++) {
                        // The wings mirror around the body. When bump is 1, the column next to the
                        // body stays empty and each side gets one tile fewer.
                        shape.add(((from - 1 - bump) - col) * 2, row * 2, 0);
                        shape.add(((from + wide + bump) + col) * 2, row * 2, 0);
                    }
                }
                // Finials cap the wings without deepening the body.
                Box grown = shape.box();
                shape.addIfFree(grown.minX - 2, rows - 1, 0);
                shape.addIfFree(grown.maxX + 2, rows - 1, 0);
                // The box is taken again so the field is centred on the footprint with its
                // finials.
                Box box = shape.box();
                // Inside the body band (wide cells either side of centre, plus half a cell) the
                // height falls from the middle row, and the 1.25 keeps the outer rows at 0.5 + 0.2
                // * maxLayers. Elsewhere 1.3 lets the wings reach layer 1 when power exceeds about
                // 0.77, and never layer 2.
                return (x, y) -> Math.abs(x - box.cx) <= wide + 0.5
                        ? maxLayers * (1 - Math.abs(y - box.cy) / (box.ey * 1.25)) + 0.5
                        : 1.3;
            }
            case ISLANDS: {
                int count = difficulty == Difficulty.BEGINNER ? 2
                        : difficulty == Difficulty.INTERMEDIATE ? 3 : 3 + rng.nextInt(2);
                int gap = difficulty == Difficulty.BEGINNER ? 1 : 2; // water between islands
                // Subtracting count - 1 reserves one empty column between neighbours, which left
                // skips below; a beginner board with cols 10 has 11 - 1 = 10 columns for two
                // islands.
                int land = cols + gap;                               // in column units
                int left = 0;
                int remaining = land - (count - 1);
                List<double[]> apexes = new ArrayList<>();           // apex centre and rise
                for (int island = 0; island < count; island++) {
                    // Each island but the last takes about an even share of the rest, plus or
                    // minus one and at least three; the last takes the remainder.
                    int width = island == count - 1 ? remaining
                            : Math.max(3, remaining / (count - island) + rng.nextInt(3) - 1);
                    remaining -= width;
                    int depth = rows - (difficulty.compareTo(Difficulty.ADVANCED) >= 0 ? 0 : rng.nextInt(2));
                    // top is a vertical offset in cells: 0 or 1 for a full-height island and 0 to
                    // 2 for a shorter one, so the islands sit at uneven heights.
                    int top = rng.nextInt((rows - depth) * 2 + 1 + (depth < rows ? 0 : 1));
                    int corners = rng.nextInt(3);
                    for (int row = 0; row < depth; row++) {
                        boolean edgeRow = row == 0 || row == depth - 1;
                        for (int col = 0; col < width; col++) {
                            boolean edgeCol = col == 0 || col == width - 1;
                            boolean fill = true;
                            // corners 0 keeps the full rectangle. 1 cuts all four corners. 2
                            // cuts the top corners, and the bottom ones only when wider than
                            // three.
                            if (corners == 1 && edgeRow && edgeCol) fill = false;  // all four corners cut
                            if (corners == 2 && row == 0 && edgeCol) fill = false;
                            if (corners == 2 && row == depth - 1 && edgeCol && width > 3) fill = false;
                            if (fill) shape.add((left + col) * 2, top + row * 2, 0);
                        }
                    }
                    // The apex is the island's centre in cells, with half-extents width and depth
                    // in cells (each tile spans two), and a rise of maxLayers or one less.
                    apexes.add(new double[]{left * 2 + width, top + depth, width, depth,
                            maxLayers - rng.nextInt(2)});
                    left += width + 1;
                }
                return (x, y) -> {
                    double height = 0;
                    for (double[] apex : apexes) {
                        // Outside every island the field reads 0, so nothing stacks there; where
                        // the islands' boxes meet, the taller reading wins.
                        double d = Math.max(Math.abs(x - apex[0]) / apex[2], Math.abs(y - apex[1]) / apex[3]);
                        if (d < 1) height = Math.max(height, apex[4] * (1 - d) + 0.7);
                    }
                    return height;
                };
            }
            default: {
                // ASYMMETRIC: a random walk fills the grid, and several
                // dome-shaped hills make up the height-field.
                boolean[][] grid = new boolean[rows][cols];
                int row = rows / 2;
                int col = rng.nextInt(Math.max(1, cols / 3));
                grid[row][col] = true;
                // The walk stops at 74% of the cells: 10 columns by 6 rows gives (int) 44.4 = 44.
                int target = (int) (cols * rows * 0.74);
                List<int[]> cells = new ArrayList<>();
                cells.add(new int[]{row, col});
                while (cells.size() < target) {
                    // Each step grows from a random filled cell: 40% right, 15% left, 23% up, 22%
                    // down, so the blob drifts right from its start in the left third. Steps off
                    // the grid or onto filled cells are redrawn.
                    int[] from = cells.get(rng.nextInt(cells.size()));
                    int roll = rng.nextInt(100);
                    int dr = roll < 40 ? 0 : (roll < 55 ? 0 : (roll < 78 ? -1 : 1));
                    int dc = roll < 40 ? 1 : (roll < 55 ? -1 : 0);
                    int nr = from[0] + dr, nc = from[1] + dc;
                    if (nr < 0 || nr >= rows || nc < 0 || nc >= cols) continue;
                    if (grid[nr][nc]) continue;
                    grid[nr][nc] = true;
                    cells.add(new int[]{nr, nc});
                }
                for (int r = 0; r < rows; r++) {
                    // About one row in three is nudged half a tile sideways.
                    int shear = rng.nextInt(3) == 0 ? 1 : 0;
                    for (int c = 0; c < cols; c++) {
                        if (grid[r][c]) shape.add(c * 2 + shear, r * 2, 0);
                    }
                }
                Box box = shape.box();
                // Pick a few hills (centres land on real tiles) with varied size
                // and height, so the terrain has peaks and valleys.
                int hills = 2 + rng.nextInt(2);
                double[][] spec = new double[hills][];
                for (int i = 0; i < hills; i++) {
                    // Each hill centres on a random ground tile's centre. Its radius is 35 to 55%
                    // of the footprint's half-width, and each later hill is 0.6 lower.
                    int[] c = shape.tiles.get(rng.nextInt(shape.tiles.size()));
                    double radius = box.ex * (0.35 + rng.nextDouble() * 0.2);
                    double height = maxLayers + 0.4 - i * 0.6; // tallest hill first
                    spec[i] = new double[]{c[0] + 1, c[1] + 1, radius, height};
                }
                return (x, y) -> {
                    double best = 0;
                    for (double[] hill : spec) {
                        // Stretching y by 1.6 makes hills narrower vertically; one radius from a
                        // 4.4 peak the reading is 4.4 * e^-1, about 1.62.
                        double d = Math.hypot(x - hill[0], (y - hill[1]) * 1.6) / hill[2];
                        best = Math.max(best, hill[3] * Math.exp(-d * d)); // soft-peaked Gaussian
                    }
                    return best;
                };
            }
        }
    }

    /**
     * Beginner boards only: removes one inner tile from every other row that
     * holds at least seven tiles.
     */
    private static void splitRows(Shape shape, Random rng) {
        // The TreeMap keys are row y values in ascending order, so the alternation follows the
        // board's rows from top to bottom.
        Map<Integer, List<int[]>> byRow = new TreeMap<>();
        for (int[] t : shape.tiles) {
            byRow.computeIfAbsent(t[1], k -> new ArrayList<>()).add(t);
        }
        int start = rng.nextInt(2);
        for (List<int[]> row : byRow.values()) {
            // Rows alternate starting from the first or second, and short rows still use up their
            // turn. A sorted index from 2 to size - 3 keeps two tiles at each end; with 7 tiles it
            // is 2, 3 or 4.
            if (start++ % 2 != 0 || row.size() < 7) continue;
            row.sort(Comparator.comparingInt(t -> t[0]));
            shape.tiles.remove(row.get(2 + rng.nextInt(row.size() - 4)));
        }
    }

    /**
     * Each layer is built only from the finished layer below it, in ascending order.
     */
    private static void upper(Difficulty difficulty, Random rng, Shape shape, Field field, double power) {
        for (int layer = 1; layer < difficulty.maxLayers; layer++) {
            // half-tile offset of this layer relative to the one below
            int dx = 0, dy = 0;
            // From layer 2 a layer may shift half a tile right, and sometimes down: ADVANCED in 2
            // of 5 draws, MASTER in 3 of 5, INTERMEDIATE in 1 of 4 and sideways only. A shifted
            // tile lands only where canPlace finds all four cells supported.
            if (layer >= 2 && difficulty.compareTo(Difficulty.ADVANCED) >= 0 && rng.nextInt(5) < (difficulty == Difficulty.MASTER ? 3 : 2)) {
                dx = 1;
                dy = rng.nextBoolean() ? 1 : 0;
            } else if (layer >= 2 && difficulty == Difficulty.INTERMEDIATE && rng.nextInt(4) == 0) {
                dx = 1;
            }
            // Candidates are collected first, so shape.tiles is not changed while it is being
            // scanned.
            List<int[]> additions = new ArrayList<>();
            for (int[] below : shape.tiles) {
                if (below[2] != layer - 1) continue;
                int cx = below[0] + dx, cy = below[1] + dy;
                // Origin (4, 2) is read at (5, 3); a reading of 2.6 at power 0.8 gives 2.08,
                // enough for layers 1 and 2.
                if (field.height(cx + 1, cy + 1) * power > layer) {
                    additions.add(new int[]{cx, cy});
                }
            }
            // Place in row-then-column order.
            additions.sort(Comparator.comparingInt((int[] t) -> t[1]).thenComparingInt(t -> t[0]));
            for (int[] tile : additions) {
                shape.addIfFree(tile[0], tile[1], layer);
            }
        }
    }

    /**
     * With maxTiles 100, 103 tiles trim to 100. With minTiles 41, a 41-tile board passes the trim
     * because of its minTiles bound, and padding adds one to reach 42.
     */
    private static void fit(Difficulty difficulty, Random rng, Shape shape) {
        // Trim down to the tile budget and an even count, then pad if short or odd.
        while (shape.tiles.size() > difficulty.maxTiles
                || shape.tiles.size() % 2 == 1 && shape.tiles.size() > difficulty.minTiles) {
            shape.removeOuter(rng);
        }
        while (shape.tiles.size() < difficulty.minTiles || shape.tiles.size() % 2 == 1) {
            shape.addInner(difficulty);
        }
    }

    /** Cell-resolution occupancy with half-extent exclusion, so tiles can never interleave. */
    static final class Shape {
        /**
         * Each entry is {x, y, z}: the top-left cell of a 2 by 2 footprint, and its layer.
         */
        final List<int[]> tiles = new ArrayList<>();

        /**
         * Drops the result, so a blocked ground tile is skipped silently.
         */
        void add(int x, int y, int z) {
            addIfFree(x, y, z);
        }

        boolean addIfFree(int x, int y, int z) {
            if (!canPlace(x, y, z)) return false;
            tiles.add(new int[]{x, y, z});
            return true;
        }

        /**
         * Tiles on the same layer must have origins two or more cells apart on some axis. Every
         * cell above the ground must rest on a tile one layer down: (5, 2, 1) needs both (4, 2, 0)
         * and (6, 2, 0).
         */
        boolean canPlace(int x, int y, int z) {
            for (int[] tile : tiles) {
                if (tile[2] == z && Math.abs(tile[0] - x) < 2 && Math.abs(tile[1] - y) < 2) {
                    return false;
                }
            }
            if (z == 0) return true;
            for (int dx = 0; dx < 2; dx++) {
                for (int dy = 0; dy < 2; dy++) {
                    if (!covered(x + dx, y + dy, z - 1)) return false;
                }
            }
            return true;
        }

        private boolean covered(int x, int y, int z) {
            for (int[] t : tiles) {
                if (t[2] == z && t[0] <= x && x < t[0] + 2 && t[1] <= y && y < t[1] + 2) return true;
            }
            return false;
        }

        /**
         * Checks every higher layer, not just the next one, for an overlapping footprint.
         */
        private boolean hasAbove(int[] tile) {
            for (int[] t : tiles) {
                if (t[2] > tile[2] && Math.abs(t[0] - tile[0]) < 2 && Math.abs(t[1] - tile[1]) < 2) {
                    return true;
                }
            }
            return false;
        }

        /**
         * cx, cy, ex and ey add one cell to span the occupied area: origins 0 and 6 give centre 4
         * and half-extent 4, covering cells 0 to 8.
         */
        Box box() {
            Box box = new Box();
            box.minY = Integer.MAX_VALUE;
            box.minX = Integer.MAX_VALUE;
            box.maxX = Integer.MIN_VALUE;
            box.maxY = Integer.MIN_VALUE;
            for (int[] t : tiles) {
                box.minX = Math.min(box.minX, t[0]);
                box.maxX = Math.max(box.maxX, t[0]);
                box.minY = Math.min(box.minY, t[1]);
                box.maxY = Math.max(box.maxY, t[1]);
            }
            box.cx = (box.minX + box.maxX) / 2.0 + 1;
            box.cy = (box.minY + box.maxY) / 2.0 + 1;
            box.ex = (box.maxX - box.minX) / 2.0 + 1;
            box.ey = (box.maxY - box.minY) / 2.0 + 1;
            return box;
        }

        /** Removes the uncovered tile farthest from the centre, with a little jitter. */
        void removeOuter(Random rng) {
            Box box = box();
            int best = -1;
            double outermost = -1;
            for (int i = 0; i < tiles.size(); i++) {
                // Covered tiles are skipped so no tile loses its support; the distance is
                // normalised by the box, and the jitter only breaks near ties.
                if (hasAbove(tiles.get(i))) continue;
                int[] t = tiles.get(i);
                double d = Math.hypot((t[0] + 1 - box.cx) / box.ex, (t[1] + 1 - box.cy) / box.ey)
                        + rng.nextDouble() * 0.05;
                if (d > outermost) {
                    outermost = d;
                    best = i;
                }
            }
            tiles.remove(best);
        }

        /**
         * Adds a tile on the lowest free layer nearest the centre, else a ground
         * tile beside an existing one, nearest the centre column.
         */
        void addInner(Difficulty difficulty) {
            Box box = box();
            int[] best = null;
            double innermost = Double.MAX_VALUE;
            // Candidates stack directly on a tile one layer down. Since every normalised term
            // inside the box is below 1, layer * 10 outweighs any distance, so the lowest layer
            // with room is used.
            for (int layer = 1; layer < difficulty.maxLayers; layer++) {
                for (int[] t : new ArrayList<>(tiles)) {
                    if (t[2] != layer - 1 || !canPlace(t[0], t[1], layer)) continue;
                    double d = layer * 10 + Math.hypot((t[0] + 1 - box.cx) / box.ex,
                            (t[1] + 1 - box.cy) / box.ey);
                    if (d < innermost) {
                        innermost = d;
                        best = new int[]{t[0], t[1], layer};
                    }
                }
            }
            // When no layer has room, this tries ground slots two cells either side of each ground
            // tile, scored only by horizontal distance from the centre.
            if (best == null) {
                for (int[] t : new ArrayList<>(tiles)) {
                    if (t[2] != 0) continue;
                    for (int dx : new int[]{-2, 2}) {
                        if (!canPlace(t[0] + dx, t[1], 0)) continue;
                        double d = Math.abs(t[0] + dx + 1 - box.cx) / box.ex;
                        if (d < innermost) {
                            innermost = d;
                            best = new int[]{t[0] + dx, t[1], 0};
                        }
                    }
                }
            }
            tiles.add(best);
        }
    }

    static final class Box {
        int minX;
        int maxX;
        int minY;
        int maxY;
        double cx;
        double cy;
        double ex;
        double ey;
    }
}
