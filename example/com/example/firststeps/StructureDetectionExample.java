/*
 * Runs the detection rules against a hand-built structure of five pieces and one player position,
 * and prints the results. It prints the two piece boxes nearest the player, then a representative
 * selection capped at three boxes with its truncation and geometry flags. Last, it builds a ray
 * hit on the face of the first nearest box and prints whether that hit counts as visible.
 */
package com.example.firststeps;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

/**
 * Plays the host's part: builds a structure and a player position, then prints what the rules
 * select and decide for them.
 */
final class StructureDetectionExample {
    private StructureDetectionExample() {
    }

    public static void main(String[] args) {
        List<StructurePiece> pieces = List.of(
                new StructurePiece(new BoundingBox(0, 60, 0, 9, 70, 9)),
                new StructurePiece(new BoundingBox(10, 60, 0, 19, 66, 9)),
                new StructurePiece(new BoundingBox(20, 60, 0, 29, 64, 9)),
                new StructurePiece(new BoundingBox(0, 60, 10, 9, 64, 19)),
                new StructurePiece(new BoundingBox(30, 50, 10, 39, 80, 25)));
        StructureStart start = new StructureStart(pieces);
        // The player stands inside no piece. The second and fourth pieces are each 3 blocks away,
        // along z and x, so 9 squared. The first is 3 along both, 18 squared, and the others are
        // farther, so the first two form the closest pair.
        BlockPos player = new BlockPos(12, 64, 12);
        int limit = 3;

        List<BoundingBox> nearest = StructureDetectionRules.selectLocalPieceBoxes(start, player, 2);
        System.out.println("Nearest piece boxes to " + format(player) + ": " + format(nearest));

        List<BoundingBox> representative = StructureDetectionRules.selectRepresentativePieceBoxes(start, limit);
        System.out.println("Representative boxes under limit " + limit + ": " + format(representative));
        // Passes the full piece count, five, against the limit of three, not the size of the
        // selection just returned.
        System.out.println("  truncated: " + StructureDetectionRules.isPieceSelectionTruncated(pieces.size(), limit)
                + ", complete: " + StructureDetectionRules.hasCompletePieceGeometry(representative)
                + ", recorded: " + StructureDetectionRules.hasRecordedPieceGeometry(representative)
                + ", exact for local checks: "
                + StructureDetectionRules.hasExactPieceGeometryForLocalChecks(representative));

        // get(0) throws if the nearest selection comes back empty.
        BoundingBox hitBox = nearest.get(0);
        // The block sits on the least-x face of that box, 2 blocks in from its least z, at player
        // height.
        BlockPos hitPos = new BlockPos(hitBox.m_162395_(), 64, hitBox.m_162398_() + 2);
        Vec3 hitLocation = new Vec3(hitPos.m_123341_(), 64.5, hitPos.m_123343_() + 0.5);
        // The sample lies 0.5 further along z than the hit location, a squared distance of 0.25.
        // The tests accept a hit 0.75 away and reject one 0.8 away.
        Vec3 sample = new Vec3(hitPos.m_123341_(), 64.5, hitPos.m_123343_() + 1.0);
        System.out.println("Ray hit at " + format(hitPos) + " visible: "
                + StructureDetectionRules.isVisibilityRayHitVisible(hitPos, hitLocation, sample, hitBox));
    }

    private static String format(BlockPos pos) {
        return "(" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + ")";
    }

    private static String format(List<BoundingBox> boxes) {
        StringBuilder text = new StringBuilder();
        for (BoundingBox box : boxes) {
            // Adds a space only before the second and later boxes. An empty list therefore gives
            // an empty string.
            text.append(text.length() == 0 ? "" : " ")
                    .append(format(new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_())))
                    .append("..")
                    .append(format(new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_())));
        }
        return text.toString();
    }
}
