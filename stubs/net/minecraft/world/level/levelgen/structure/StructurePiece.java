// Stand-in for Minecraft's class of this name, with only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
    private final BoundingBox box;

    public StructurePiece(BoundingBox box) {
        this.box = box;
    }

    /** The piece's bounding box. */
    public BoundingBox m_73547_() {
        return box;
    }
}
