/*
 * Constants per level, stored unchanged in public final fields in the column order shown above
 * BEGINNER: tile count range, layer limit, rows, column range, seconds, hint and shuffle
 * allowances, and a bonus flag.
 */
package com.callevex.teahouse;

public enum Difficulty {
    //              min  max  maxZ rows minC maxC totalSeconds hints shuffles bonus
    BEGINNER(       36,  52,  2,   4,   8,   11,  600,         5,    4,       false),
    INTERMEDIATE(   72,  100, 3,   5,   10,  13,  540,         3,    2,       false),
    ADVANCED(       120, 144, 5,   6,   11,  14,  600,         2,    1,       true),
    MASTER(         144, 160, 6,   6,   11,  14,  540,         1,    0,       true);

    public final int minTiles;
    public final int maxTiles;
    public final int maxLayers;
    public final int rows;
    public final int minCols;
    public final int maxCols;
    public final int totalSeconds;
    public final int hints;
    public final int shuffles;
    public final boolean bonus;

    Difficulty(int minTiles, int maxTiles, int maxLayers, int rows, int minCols,
               int maxCols, int totalSeconds,
               int hints, int shuffles, boolean bonus) {
        this.minTiles = minTiles;
        this.maxTiles = maxTiles;
        this.maxLayers = maxLayers;
        this.rows = rows;
        this.minCols = minCols;
        this.maxCols = maxCols;
        this.totalSeconds = totalSeconds;
        this.hints = hints;
        this.shuffles = shuffles;
        this.bonus = bonus;
    }
}
