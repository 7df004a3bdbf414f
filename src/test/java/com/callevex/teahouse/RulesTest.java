package com.callevex.teahouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** The rules the jobs rest on: free tiles, deals, layouts, pairs and redeals. */
public class RulesTest {
    @Test
    public void topologyFreesAnUncoveredTileOpenOnOneSide() {
        // A row of three on level 0; tile 3 lies on tile 0.
        Topology t = Topology.of(new int[]{0, 2, 4, 0}, new int[]{0, 1, 0, 0}, new int[]{0, 0, 0, 1});
        boolean[] alive = {true, true, true, true};
        assertFalse(t.isFree(0, alive)); // covered
        assertFalse(t.isFree(1, alive)); // both sides held
        assertTrue(t.isFree(2, alive)); // right side open
        alive[3] = false;
        assertTrue(t.isFree(0, alive));
        alive[0] = false;
        assertTrue(t.isFree(1, alive));
        assertFalse(t.isFree(0, alive)); // removed
    }

    @Test
    public void dealerOrderRemovesTheBoardInFreeMatchingPairs() {
        LayoutGenerator.Layout l = LayoutGenerator.generate(Difficulty.ADVANCED, 11);
        int n = l.xs.length;
        int[] pairs = new int[n / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = i < 2 ? FaceSet.FLOWER : i % FaceSet.BASIC;
        }
        int[] faces = new int[n];
        int[] order = Dealer.deal(l.xs, l.ys, l.zs, pairs, new Random(3), faces, 80);
        Topology t = Topology.of(l.xs, l.ys, l.zs);
        boolean[] alive = new boolean[n];
        Arrays.fill(alive, true);
        for (int k = 0; k < n; k += 2) {
            int a = order[k], b = order[k + 1];
            assertTrue(t.isFree(a, alive) && t.isFree(b, alive));
            assertTrue(FaceSet.matches(faces[a], faces[b]));
            alive[a] = alive[b] = false;
        }
        for (boolean left : alive) {
            assertFalse(left);
        }
        // The two flower pairs become the four flowers, one each.
        int[] flowers = Arrays.stream(faces).filter(f -> FaceSet.group(f) == FaceSet.FLOWER).sorted().toArray();
        assertArrayEquals(new int[]{34, 35, 36, 37}, flowers);
    }

    @Test
    public void layoutsHaveAnEvenCountInBoundsWithNoOverlapAndFullSupport() {
        for (Difficulty d : Difficulty.values()) {
            for (int seed = 0; seed < 20; seed++) {
                assertSound(d, LayoutGenerator.generate(d, seed));
                assertSound(d, StageLayout.generate(d, seed + 1, 131L * (seed + 1) + 5000));
            }
        }
    }

    private static void assertSound(Difficulty d, LayoutGenerator.Layout l) {
        int n = l.xs.length;
        assertTrue(d + " " + n, n % 2 == 0 && n >= d.minTiles && n <= d.maxTiles);
        for (int i = 0; i < n; i++) {
            assertTrue(l.zs[i] < d.maxLayers);
            for (int j = i + 1; j < n; j++) {
                assertFalse(l.zs[i] == l.zs[j] && Math.abs(l.xs[i] - l.xs[j]) < 2 && Math.abs(l.ys[i] - l.ys[j]) < 2);
            }
            for (int cell = 0; l.zs[i] > 0 && cell < 4; cell++) {
                int cx = l.xs[i] + cell % 2, cy = l.ys[i] + cell / 2;
                boolean held = false;
                for (int j = 0; j < n; j++) {
                    held |= l.zs[j] == l.zs[i] - 1 && l.xs[j] <= cx && cx < l.xs[j] + 2 && l.ys[j] <= cy && cy < l.ys[j] + 2;
                }
                assertTrue(held);
            }
        }
    }

    @Test
    public void findPairPrefersTheHighestPair() {
        Board board = new Board(new ArrayList<>(List.of(new Tile(0, 0, 0, 0, 1), new Tile(1, 10, 0, 0, 1),
                new Tile(2, 20, 0, 0, 9), new Tile(3, 20, 0, 1, 2), new Tile(4, 30, 0, 0, 9), new Tile(5, 30, 0, 1, 2))));
        Tile[] pair = board.findPair();
        assertEquals(List.of(3, 5), List.of(pair[0].id, pair[1].id));
    }

    @Test
    public void redealKeepsPositionsWhenItCanAndLaysTheRestFlatWhenItCannot() {
        LayoutGenerator.Layout l = StageLayout.generate(Difficulty.BEGINNER, 1, 5131);
        int[] faces = new int[l.xs.length];
        int[] pairs = new int[faces.length / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = i;
        }
        int[] order = Dealer.deal(l.xs, l.ys, l.zs, pairs, new Random(1), faces, 80);
        List<Tile> tiles = new ArrayList<>();
        for (int i = 0; i < faces.length; i++) {
            tiles.add(new Tile(i, l.xs[i], l.ys[i], l.zs[i], faces[i]));
        }
        Board board = new Board(tiles);
        for (int k = 0; k < 10; k += 2) {
            board.remove(tiles.get(order[k]), tiles.get(order[k + 1]));
        }
        assertFalse(board.redeal(new Random(5)));
        for (Tile t : tiles) {
            assertEquals(l.xs[t.id] * 1000 + l.ys[t.id] * 10 + l.zs[t.id], t.x * 1000 + t.y * 10 + t.z);
        }
        assertTrue(board.findPair() != null);

        // Two matching tiles stacked one on the other can only be dealt side by side.
        Board stack = new Board(new ArrayList<>(List.of(new Tile(0, 4, 4, 0, 7), new Tile(1, 4, 4, 1, 7))));
        assertTrue(stack.redeal(new Random(5)));
        assertEquals(0, stack.tiles.get(0).z + stack.tiles.get(1).z);
        assertEquals(2, stack.freeTiles().size());
    }
}
