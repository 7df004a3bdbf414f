package com.callevex.teahouse;

/** 一张瓦片：id 即它在 Board.tiles 中的下标；位置、花色由重排与读档改写。 */
public final class Tile {
    public final int id;
    public int x;
    public int y;
    public int z;
    public int face;
    public boolean removed;

    public Tile(int id, int x, int y, int z, int face) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.face = face;
    }
}
