// Stand-in for Minecraft's class of this name, with only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

/** A box of block positions, its bounds inclusive. */
public class BoundingBox {
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** The least x. */
    public int m_162395_() {
        return minX;
    }

    /** The least y. */
    public int m_162396_() {
        return minY;
    }

    /** The least z. */
    public int m_162398_() {
        return minZ;
    }

    /** The greatest x. */
    public int m_162399_() {
        return maxX;
    }

    /** The greatest y. */
    public int m_162400_() {
        return maxY;
    }

    /** The greatest z. */
    public int m_162401_() {
        return maxZ;
    }
}
