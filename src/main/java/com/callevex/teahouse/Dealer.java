/*
 * Produces a solvable face assignment for given cell coordinates by playing the game backwards. It
 * repeatedly picks two currently free cells by weight, gives both the next pair's face and marks
 * them gone, so the pick order is itself a legal removal sequence. A try that runs out of free
 * cells is discarded and repeated up to the attempt limit. On success, flower and season group
 * codes are spread to concrete members.
 */
package com.callevex.teahouse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 从给定盘面坐标「造牌」：反复在可选牌中按权重取两张配成一对并视为移除，
 * 从而保证生成的盘面可解；取不到两张可选牌时整次作废并重试。
 */
final class Dealer {

    private Dealer() {
    }

    /**
     * @param pairFaces 本盘要出的「对」数组（牌总数须为 2 的倍数）
     * @param out       写入各格生成的花色
     * @return 成对取牌的下标顺序，null = 放弃
     */
    static int[] deal(int[] xs, int[] ys, int[] zs, int[] pairFaces, Random rng, int[] out, int attempts) {
        Topology topo = Topology.of(xs, ys, zs);
        int n = xs.length;
        // 选择权重：层越高、压住的牌越多，越容易被先取
        int[] weight = new int[n];
        for (int i = 0; i < n; i++) {
            int covers = 0;
            // covers counts the tiles j whose topo.above[j] contains i.
            for (int j = 0; j < n; j++) for (int k : topo.above[j]) if (k == i) covers++;
            // For example, z=2 and covers=1 give weight 1+6+2=9.
            weight[i] = 1 + zs[i] * 3 + covers * 2;
        }
        // Weights are fixed across attempts; only the random picks differ.
        for (int attempt = 0; attempt < attempts; attempt++) {
            int[] order = tryOnce(topo, n, weight, pairFaces, rng, out);
            if (order != null) {
                // 花、季牌分别换成各自组内的具体成员。
                spreadGroup(out, FaceSet.FLOWER, rng);
                spreadGroup(out, FaceSet.SEASON, rng);
                return order;
            }
        }
        return null;
    }

    /**
     * 把花色码为 base 的牌按出现顺序换成 [base, base+3] 的一个随机排列中的成员；
     * 配对按组判定，成盘不受影响。
     */
    private static void spreadGroup(int[] face, int base, Random rng) {
        int[] p = {base, base + 1, base + 2, base + 3};
        for (int i = p.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        int k = 0;
        // Cells holding code base take p[0], p[1] and so on, in index order.
        for (int i = 0; i < face.length; i++) if (face[i] == base) face[i] = p[k++];
    }

    /** 单次成盘尝试：在可选池中成对取牌并写入 out 的花色。成功返回取牌下标顺序，失败返回 null。 */
    private static int[] tryOnce(Topology topo, int n, int[] weight, int[] pairFaces, Random rng, int[] out) {
        boolean[] alive = new boolean[n];
        Arrays.fill(alive, true);
        int[] order = new int[n];
        List<Integer> pool = new ArrayList<>();
        // Round k uses pairFaces[k], so pairFaces needs at least n/2 entries. A failed try may
        // leave out partly written.
        for (int k = 0; k < n / 2; k++) {
            pool.clear();
            for (int i = 0; i < n; i++) if (topo.isFree(i, alive)) pool.add(i);
            if (pool.size() < 2) return null; // 死锁，需重试
            int a = pick(pool, weight, rng);
            // 剩余可选池去掉 a 后，再选 b（按权重）
            pool.remove(Integer.valueOf(a));
            int b = pick(pool, weight, rng);
            out[a] = pairFaces[k];
            out[b] = pairFaces[k];
            alive[a] = false;
            alive[b] = false;
            order[k * 2] = a;
            order[k * 2 + 1] = b;
        }
        return order;
    }

    /** 按权重从候选池中抽取一个瓦片。 */
    private static int pick(List<Integer> pool, int[] weight, Random rng) {
        int total = 0;
        for (int i : pool) total += weight[i];
        // Example: weights 3 and 5 give a total of 8; r = 4 becomes 4-3 = 1, then 1-5 < 0, so the
        // second entry is chosen, which happens with probability 5/8.
        int r = rng.nextInt(total);
        for (int i : pool) {
            r -= weight[i];
            if (r < 0) return i;
        }
        return pool.get(pool.size() - 1);
    }
}
