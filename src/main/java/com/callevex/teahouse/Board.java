/*
 * Keeps the tile list and a Topology built from the tiles' x, y and z, and uses them to report
 * which live tiles are free, find a matching free pair, remove pairs and redeal faces. Removal
 * only sets a flag, so indices and the topology stay valid; moving or reordering tiles requires a
 * rebuild. Redealing asks Dealer to assign faces by simulating a legal removal order over the
 * remaining tiles' positions, and falls back to a flat single-layer layout when that fails.
 */
package com.callevex.teahouse;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 棋盘模型：持有所有瓦片与它们之间的空间关系。
 * （cell 由瓦片自身携带；邻居/可选判定由 {@link Topology} 由 cell 推导。）
 */
public final class Board {

    /** 与 Topology 保持相同顺序的瓦片列表（下标 k 即瓦片编号）。可就地增删，之后调 {@link #refresh()}。 */
    public final List<Tile> tiles;

    /**
     * Indices inside refer to positions in tiles at the last rebuild, so any change to list order
     * or coordinates must be followed by rebuild.
     */
    private Topology topo;

    public Board(List<Tile> tiles) {
        this.tiles = tiles;
        rebuild();
    }

    /** 由当前 cell 重建拓扑。 */
    private void rebuild() {
        int n = tiles.size();
        int[] xs = new int[n], ys = new int[n], zs = new int[n];
        for (int k = 0; k < n; k++) {
            Tile t = tiles.get(k);
            xs[k] = t.x;
            ys[k] = t.y;
            zs[k] = t.z;
        }
        topo = Topology.of(xs, ys, zs);
    }

    /** 瓦片列表发生变化（增删/重排）后调用，重建拓扑。 */
    void refresh() {
        rebuild();
    }

    /** 各瓦片是否尚未移除的快照。 */
    private boolean[] alive() {
        int n = tiles.size();
        boolean[] a = new boolean[n];
        for (int k = 0; k < n; k++) a[k] = !tiles.get(k).removed;
        return a;
    }

    public boolean isFree(Tile t) {
        // indexOf returns the first equal element; a fresh alive snapshot is built on every call,
        // so checking many tiles this way rescans the list each time.
        return topo.isFree(tiles.indexOf(t), alive());
    }

    public List<Tile> freeTiles() {
        boolean[] a = alive();
        List<Tile> out = new ArrayList<>();
        // One snapshot serves all checks, so the result reflects removal flags at a single moment.
        for (int k = 0; k < a.length; k++) if (topo.isFree(k, a)) out.add(tiles.get(k));
        return out;
    }

    /** 找一对可消除的同类可选瓦片，两张层高之和最大者优先；没有则返回 null。 */
    public Tile[] findPair() {
        List<Tile> f = freeTiles();
        // 高层优先：取层高之和最大的配对。
        Tile[] best = null;
        int bestZ = -1;
        for (int i = 0; i < f.size(); i++)
            for (int j = i + 1; j < f.size(); j++) {
                Tile a = f.get(i), b = f.get(j);
                // The strict comparison keeps the earlier pair when sums tie. Starting bestZ at -1
                // lets any matching pair with non-negative layers win. Example: pairs with layer
                // sums 3 and 4 yield the sum-4 pair.
                if (FaceSet.matches(a.face, b.face) && a.z + b.z > bestZ) {
                    bestZ = a.z + b.z;
                    best = new Tile[]{a, b};
                }
            }
        return best;
    }

    public int remaining() {
        int n = 0;
        for (Tile t : tiles) if (!t.removed) n++;
        return n;
    }

    /** 移除一对瓦片。 */
    public void remove(Tile a, Tile b) {
        // Only flags change; the tiles stay in the list and no rebuild is needed, because alive()
        // reads these flags.
        a.removed = true;
        b.removed = true;
    }

    // ---------------- 重排：规则感知的 build-by-deal ----------------

    /**
     * 按剩余牌的位置重新分配花色。原位无法成盘时，先把剩余牌平铺到第 0 层再分配，此时返回 true；
     * 原位重排成功或没有剩余牌时返回 false。
     */
    public boolean redeal(Random rng) {
        List<Tile> rem = new ArrayList<>();
        for (Tile t : tiles) if (!t.removed) rem.add(t);
        if (rem.isEmpty()) return false;
        // The same shuffled pairs feed both attempts, so the flat layout gets the same group
        // counts as the in-place try.
        int[] pairFaces = pairFacesOf(rem, rng);
        // Each call makes up to 80 tries. dealInto writes faces only on success, so after an
        // in-place failure the tiles still hold their old faces.
        if (dealInto(rem, pairFaces, rng, 80)) return false;
        // 原位无法成盘：搬到全盘齐平再重排。
        relocateFlat(rem);
        if (!dealInto(rem, pairFaces, rng, 80))
            throw new IllegalStateException("flat redeal failed");
        return true;
    }

    /** 剩余牌按配对组统计出的「对」列表，随机打乱顺序。 */
    private static int[] pairFacesOf(List<Tile> rem, Random rng) {
        int[] cnt = new int[FaceSet.COUNT];
        for (Tile t : rem) cnt[FaceSet.group(t.face)]++;
        // Flowers and seasons are counted under group codes 34 and 38. Example: four flower tiles
        // give two entries of 34, which Dealer later spreads to concrete members.
        int pairs = rem.size() / 2;
        int[] pf = new int[pairs];
        int p = 0;
        for (int f = 0; f < FaceSet.COUNT; f++) {
            for (int i = 0; i < cnt[f] / 2; i++) pf[p++] = f;
        }
        // Fisher–Yates shuffle, walking from the end.
        for (int i = pairs - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int tt = pf[i];
            pf[i] = pf[j];
            pf[j] = tt;
        }
        return pf;
    }

    /** 在 rem 的坐标下成盘（保证盘面可解），最多尝试 attempts 次；成功则写入 rem 的花色并返回 true。 */
    private boolean dealInto(List<Tile> rem, int[] pairFaces, Random rng, int attempts) {
        int m = rem.size();
        int[] xs = new int[m], ys = new int[m], zs = new int[m];
        int[] out = new int[m];
        for (int k = 0; k < m; k++) {
            xs[k] = rem.get(k).x;
            ys[k] = rem.get(k).y;
            zs[k] = rem.get(k).z;
        }
        // Coordinates are passed in rem order, so out[k] belongs to rem.get(k).
        if (Dealer.deal(xs, ys, zs, pairFaces, rng, out, attempts) == null) return false;
        for (int k = 0; k < m; k++) rem.get(k).face = out[k];
        return true;
    }

    /** 把 rem 中的瓦片以原包围盒中心为中心平铺到第 0 层，并重建拓扑。 */
    private void relocateFlat(List<Tile> rem) {
        int minx = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE, miny = Integer.MAX_VALUE;
        for (Tile t : rem) {
            minx = Math.min(minx, t.x);
            maxx = Math.max(maxx, t.x);
            miny = Math.min(miny, t.y);
            maxy = Math.max(maxy, t.y);
        }
        int m = rem.size();
        // 每行 perRow 张、共 rowCount 行，每张占 2 格。
        int perRow = Math.max(2, (int) Math.ceil(Math.sqrt(m * 2.5)));
        int rowCount = (m + perRow - 1) / perRow;
        // Integer division rounds toward zero, so the centre can sit half a cell off the box's
        // true middle.
        int ox = (minx + maxx) / 2, oy = (miny + maxy) / 2;
        for (int i = 0; i < m; i++) {
            int row = i / perRow;
            int cnt = Math.min(perRow, m - row * perRow);
            Tile t = rem.get(i);
            // 每行按本行张数水平居中。
            t.x = ox - cnt + (i % perRow) * 2;
            t.y = oy - rowCount + row * 2;
            t.z = 0;
        }
        // Removed tiles keep their old coordinates in the rebuilt topology; only the remaining
        // tiles have moved.
        rebuild();
    }
}
