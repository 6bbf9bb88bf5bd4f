// Stand-in for Minecraft's class of this name, with only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public class StructureStart {
    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = pieces;
    }

    /** The structure's pieces. */
    public List<StructurePiece> m_73602_() {
        return pieces;
    }
}
