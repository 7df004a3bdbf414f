/*
 * Precomputes, for each tile index in a pile given as parallel x, y and level arrays, which tiles
 * cover it and which same-level tiles sit beside it, then answers whether a tile can be taken
 * under an alive mask. The O(n²) pairwise scan in of runs once, and isFree only reads the stored
 * arrays. All three input arrays and the alive mask must use the same indices.
 */
package com.callevex.teahouse;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张牌堆（坐标/层数数组）的拓扑关系：遍历所有牌，按 x/y 距离关系划入 上/左/右 三个集合。
 *
 * <p>
 * 仅统计 |Δy|&lt;2 的牌：<br>
 * <b>上</b>：层数比自己高、且 |Δx|&lt;2 → 被盖住；<br>
 * <b>左</b>：同层、Δx == -2 的相邻牌；<br>
 * <b>右</b>：同层、Δx == +2 的相邻牌。
 *
 * <p>
 * 仅承载拓扑数据；可否取走由 {@link #isFree(int, boolean[])} 判定。
 */
final class Topology {

    /**
     * Each row lists other tile indices in ascending order, since j is scanned upward.
     */
    final int[][] above;
    final int[][] left;
    final int[][] right;

    private Topology(int[][] above, int[][] left, int[][] right) {
        this.above = above;
        this.left = left;
        this.right = right;
    }

    static Topology of(int[] xs, int[] ys, int[] levels) {
        int n = xs.length;
        int[][] above = new int[n][];
        int[][] left = new int[n][];
        int[][] right = new int[n][];
        for (int i = 0; i < n; i++) {
            List<Integer> a = new ArrayList<>(), l = new ArrayList<>(), r = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                if (i == j)
                    continue;
                int dx = xs[j] - xs[i];
                if (Math.abs(ys[j] - ys[i]) >= 2)
                    continue;
                // Example: tile j at x=5, level 1 over tile i at x=4, level 0 gives dx=1, so j
                // covers i; at x=2 on the same level, dx=-2 puts j on the left.
                if (levels[j] > levels[i] && Math.abs(dx) < 2) {
                    a.add(j);
                } else if (levels[j] == levels[i] && dx == -2) {
                    l.add(j);
                } else if (levels[j] == levels[i] && dx == 2) {
                    r.add(j);
                }
            }
            above[i] = toArray(a);
            left[i] = toArray(l);
            right[i] = toArray(r);
        }
        return new Topology(above, left, right);
    }

    /** true 当且仅当 i 存活、上方无存活牌且左/右 <b>不同时</b>存活。 */
    boolean isFree(int i, boolean[] alive) {
        if (!alive[i])
            return false;
        for (int a : above[i]) {
            if (alive[a])
                return false;
        }
        // An empty side counts as not alive, so an edge tile is blocked only by tiles above it.
        return !(anyAlive(left[i], alive) && anyAlive(right[i], alive));
    }

    private static boolean anyAlive(int[] idx, boolean[] alive) {
        for (int k : idx) {
            if (alive[k])
                return true;
        }
        return false;
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = list.get(i);
        return a;
    }
}
