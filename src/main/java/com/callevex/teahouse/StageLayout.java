/*
 * Builds a stage's tile layout from one of twenty shape functions. Each cell of a grid sized by
 * difficulty is scored by the pattern that the stage number picks, plus a little seeded noise, and
 * the highest-scoring cells become the bottom layer. Each upper layer stacks on the top-scoring
 * cells of the layer below until the difficulty's tile total is reached. All randomness comes from
 * one Random seeded by the caller, so the same difficulty, stage and seed give the same layout.
 */
package com.callevex.teahouse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class StageLayout {
    /**
     * One title per shape pattern. Its length sets the pattern cycle used here and by
     * TeaGame.name(), so stage 21 reuses pattern 0 and its title.
     */
    static final String[] NAMES = {
            "부채", "산", "초승달", "쌍학", "대나무 숲", "찻주전자", "나비", "물고기", "탑",
            "옛 다리", "구름", "꽃", "새", "매화", "팔각정", "쌍봉", "긴 용", "작은 섬", "좌우 대칭", "비대칭"
    };

    static LayoutGenerator.Layout generate(Difficulty difficulty, int stage, long seed) {
        // Callers pass stages from 1 up: stage 1 gives pattern 0, stage 20 gives pattern 19, and
        // stage 21 gives pattern 0 again.
        int pattern = (stage - 1) % NAMES.length;
        int level = difficulty.ordinal();
        // These tables are indexed by difficulty ordinal. For example, ordinal 1 gives a 12×6 grid
        // of 72 cells, and the best 50 of them form layer 0. Each base count fits inside its grid
        // (30 ≤ 50, 50 ≤ 72, 68 ≤ 84, 82 ≤ 112).
        int[] columns = {10, 12, 14, 16};
        int[] rows = {5, 6, 6, 7};
        int[] bases = {30, 50, 68, 82};
        int width = columns[level];
        int height = rows[level];
        int baseCount = bases[level];
        // The total is capped both at maxTiles and at minTiles + 8. The stacking loop below runs
        // until the tile list reaches it.
        int totalCount = Math.min(difficulty.maxTiles, difficulty.minTiles + 8);
        Random random = new Random(seed);
        List<Cell> shape = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Cell centres are mapped into [-1, 1] on both axes, so x = 0 in a 10-wide grid
                // gives 0.5·0.2 − 1 = −0.9. The noise adds at most 0.018, which is enough to
                // reorder cells whose pattern scores are nearly equal.
                double value = score(pattern, (x + 0.5) * 2.0 / width - 1.0, (y + 0.5) * 2.0 / height - 1.0)
                        + random.nextDouble() * 0.018;
                shape.add(new Cell(x, y, value));
            }
        }
        // Puts the best-scoring cells first, so any prefix of this list is the most pattern-like
        // part of the shape.
        shape.sort(Comparator.comparingDouble((Cell cell) -> cell.score).reversed());
        List<int[]> tiles = new ArrayList<>();
        List<Cell> current = new ArrayList<>();
        for (int index = 0; index < baseCount; index++) {
            Cell cell = shape.get(index);
            current.add(cell);
            // Grid coordinates are doubled, so neighbouring cells lie two layout units apart; the
            // third value is the layer.
            tiles.add(new int[]{cell.x * 2, cell.y * 2, 0});
        }
        int depth = 1;
        while (tiles.size() < totalCount) {
            List<Cell> next = new ArrayList<>();
            // Each layer is a prefix of the layer below, so it stays on that layer's best cells
            // and sits directly on tiles. It takes 73% of that layer but at least 2, and no more
            // than the tiles still needed. For example, a base of 30 gives 21, then 15, then 10.
            int quota = Math.min(totalCount - tiles.size(), Math.max(2, (int) (current.size() * 0.73)));
            for (int index = 0; index < quota; index++) {
                Cell cell = current.get(index);
                next.add(cell);
                tiles.add(new int[]{cell.x * 2, cell.y * 2, depth});
            }
            current = next;
            depth++;
        }
        return new LayoutGenerator.Layout(LayoutGenerator.Family.CENTRAL, tiles);
    }

    /**
     * A higher score means closer to the figure. Most cases return a negative distance to a curve,
     * ring or set of points, so cells nearest the figure rank first. Cases 11 and 13 add a
     * fivefold angular ripple to a ring, and any index without a case falls to the default
     * diagonal band.
     */
    private static double score(int pattern, double x, double y) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double radius = Math.hypot(x, y);
        switch (pattern) {
            case 0: return -ax / (0.35 + (y + 1) * 0.7 / 2) - ay * 0.2;
            case 1: { double d = y - (0.65 - 1.3 * ax); return -d * d - ax * 0.3; }
            case 2: return -Math.abs(radius - 0.7) + x * 0.32;
            case 3: return -Math.min(Math.abs(y - 0.65 * ax), Math.abs(ax + ay * 0.5));
            case 4: return -Math.min(Math.abs(x + 0.65), Math.min(Math.abs(x), Math.abs(x - 0.65))) - ay * 0.15;
            case 5: return -Math.min(Math.abs(x * x / 0.65 + y * y / 0.45 - 1), Math.abs(y + 0.7) + ax * 0.25);
            case 6: { double a = ax - 0.52; double b = ay - 0.38; return -Math.abs(a * a + b * b - 0.19); }
            case 7: return -Math.min(Math.abs(x * x / 0.8 + y * y / 0.28 - 1), Math.abs(x + 0.75) + ay);
            case 8: return -ax / (0.72 - (y + 1) * 0.4 / 2) - ay * 0.1;
            case 9: return -Math.min(Math.abs(y + 0.25 + x * 0.55 * x), Math.abs(x) - 0.7);
            case 10: return -Math.min(Math.hypot(x + 0.5, y), Math.min(Math.hypot(x, y + 0.25), Math.hypot(x - 0.5, y)));
            case 11: return -Math.abs(radius - 0.55) - Math.sin(Math.atan2(y, x) * 5) * 0.12;
            case 12: return -Math.min(Math.abs(y - x * 0.7), Math.abs(x * 0.35 + y)) - ax * 0.15;
            case 13: return -Math.abs(radius - 0.55) - Math.cos(Math.atan2(y, x) * 5) * 0.15;
            case 14: return -Math.min(ay + 0.5 * ax, Math.abs(y + 0.55) + ax * 0.2);
            case 15: return -Math.min(Math.abs(y - (0.7 - Math.abs(x + 0.43) * 1.7)), Math.abs(y - (0.7 - Math.abs(x - 0.43) * 1.7)));
            case 16: return -Math.abs(y - Math.sin(x * 5) * 0.45) - ax * 0.15;
            case 17: return -Math.min(Math.hypot(x + 0.65, y + 0.35), Math.min(Math.hypot(x, y - 0.3), Math.hypot(x - 0.7, y + 0.25)));
            case 18: return -(ax + ay * 0.8);
            default: { double d = y - x * 0.7; return -d * d + x * 0.25; }
        }
    }

    /**
     * A grid position with its pattern score; it is used only to rank cells in generate.
     */
    private static final class Cell {
        final int x;
        final int y;
        final double score;

        Cell(int x, int y, double score) {
            this.x = x;
            this.y = y;
            this.score = score;
        }
    }
}
