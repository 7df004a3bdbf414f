/*
 * Maps face codes to pairing groups: codes below 34 stand alone, 34–37 collapse to 34, and
 * anything from 38 upward collapses to 38.
 */
package com.callevex.teahouse;

/**
 * 花色索引总览：
 *   0-33：34 种普通花色
 *   34-37：花牌
 *   38-41：季牌
 * 普通花色同号配对；花牌互配、季牌互配。
 */
public final class FaceSet {
    public static final int COUNT = 42;
    public static final int BASIC = 34;
    public static final int FLOWER = 34;
    public static final int SEASON = 38;

    private FaceSet() {
    }

    public static boolean matches(int a, int b) {
        // Example: matches(35, 37) is true, while matches(37, 38) is false.
        return group(a) == group(b);
    }

    /** 返回 face 的「配对组」代码：0-33 本身，34-37 → FLOWER(34)，38-41 → SEASON(38)。 */
    public static int group(int face) {
        if (face < BASIC) {
            return face;
        }
        if (face < SEASON) {
            return FLOWER;
        }
        return SEASON;
    }
}
