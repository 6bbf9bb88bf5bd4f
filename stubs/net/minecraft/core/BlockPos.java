// Stand-in for Minecraft's class of this name, with only the members this project calls.
package net.minecraft.core;

public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The x coordinate. */
    public int m_123341_() {
        return x;
    }

    /** The y coordinate. */
    public int m_123342_() {
        return y;
    }

    /** The z coordinate. */
    public int m_123343_() {
        return z;
    }
}
