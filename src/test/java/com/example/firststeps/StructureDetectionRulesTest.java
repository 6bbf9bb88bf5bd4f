/*
 * Pins down the behaviour of StructureDetectionRules with JUnit cases: the boolean gates for
 * server packets, server presence, pacing and miss tolerance, the ray visibility test, candidate
 * ranking, and the selection of nearby and representative piece boxes. Where possible, each box
 * selection is checked twice, once from a plain list of boxes and once from a StructureStart built
 * by the start helper, and both must give the same list. assertFlags ties selections to the three
 * geometry flags, so the tests also fix which selections count as complete, recorded or exact.
 */
package com.example.firststeps;

import static com.example.firststeps.StructureDetectionRules.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StructureDetectionRulesTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 0, 0);
    /**
     * Each constant box is a short bar off one axis. Its nearest block is 5 along x here, 3 along
     * y for UP_9 and 1 along negative z for NORTH_1, so 25, 9 and 1 squared. BoundingBox does not
     * override equals, so list equality in these tests compares box identities, not coordinates.
     */
    private static final BoundingBox EAST_25 = new BoundingBox(5, 0, 0, 6, 0, 0);
    private static final BoundingBox UP_9 = new BoundingBox(0, 3, 0, 0, 4, 0);
    private static final BoundingBox NORTH_1 = new BoundingBox(0, 0, -2, 0, 0, -1);

    /** Builds a structure start of one piece for each box, a null box giving a piece without one. */
    private static StructureStart start(BoundingBox... boxes) {
        List<StructurePiece> pieces = new ArrayList<>();
        for (BoundingBox box : boxes) {
            pieces.add(new StructurePiece(box));
        }
        return new StructureStart(pieces);
    }

    /**
     * Each assertion carries a label, so a failure names the flag that differed. Cases below
     * expect mixes such as recorded and exact but not complete.
     */
    private static void assertFlags(List<BoundingBox> boxes, boolean complete, boolean recorded, boolean exact) {
        assertEquals(complete, hasCompletePieceGeometry(boxes), "complete");
        assertEquals(recorded, hasRecordedPieceGeometry(boxes), "recorded");
        assertEquals(exact, hasExactPieceGeometryForLocalChecks(boxes), "exact");
    }

    @Test
    void serverPacketDecidesStructureAndTitle() {
        assertEquals("village", resolveServerPacketStructureId("village", false));
        // A blank id with the second argument true comes back as null, not as the empty string.
        assertNull(resolveServerPacketStructureId("", true));
        assertFalse(shouldClearStructureAfterServerPacket("village", true));
        // A named structure survives the packet, but a null one is cleared.
        assertTrue(shouldClearStructureAfterServerPacket(null, true));
        assertTrue(shouldClearDisplayedTitleAfterServerPacket("", true));
        assertTrue(shouldClearTitleForHiddenServerPacket(true, true, false));
        assertFalse(shouldClearTitleForHiddenServerPacket(false, true, false));
        assertTrue(shouldPreserveTitleShownAfterServerVisibilityHidden(true, true, false));
        assertFalse(shouldPreserveTitleShownAfterServerVisibilityHidden(true, false, false));
        assertTrue(shouldBlockServerVisibilityRetry(true, false));
        // Setting the second argument lifts the retry block.
        assertFalse(shouldBlockServerVisibilityRetry(true, true));
    }

    @Test
    void serverPresenceDecidesLocalDetection() {
        assertTrue(shouldTrustVisibleServerState(true, true, true));
        assertFalse(shouldTrustVisibleServerState(true, false, true));
        assertTrue(shouldSuspendLocalDetectionForServer(true, false, true, 0));
        // Only the first argument differs between the suspended case and this one.
        assertFalse(shouldSuspendLocalDetectionForServer(false, false, true, 0));
    }

    @Test
    void detectionIsGatedAndPaced() {
        assertFalse(shouldSkipStructureForDetection(false, false, false));
        assertTrue(shouldClearRuntimeStateWhenDisabled(false, true));
        assertFalse(shouldClearRuntimeStateWhenDisabled(true, true));
        assertEquals(20, getMovementAdjustedCheckInterval(20, 4.0));
        // A zero interval with 0.0 comes back as 1, so the result is not zero here, while 20 with
        // 4.0 is returned unchanged.
        assertEquals(1, getMovementAdjustedCheckInterval(0, 0.0));
        assertTrue(shouldKeepPreviousDetectionStateWhileChunkStabilizing(false, false));
        assertFalse(shouldKeepPreviousDetectionStateWhileChunkStabilizing(true, false));
        assertTrue(shouldReuseCachedStructureDuringDeferredDetection(true, true));
        assertFalse(shouldReuseCachedStructureDuringDeferredDetection(true, false));
        assertTrue(shouldUseAuthoritativeStructureSnapshot(true, true));
        assertTrue(shouldUseAuthoritativeStructureSnapshot(false, false));
        // Only the mixed pair false, true rejects the snapshot. Both true and both false accept
        // it.
        assertFalse(shouldUseAuthoritativeStructureSnapshot(false, true));
    }

    @Test
    void activeStructureIsKeptOrDropped() {
        assertTrue(getActiveFastPathVisibility(true, true, false));
        assertFalse(getActiveFastPathVisibility(true, true, true));
        // Fast-path visibility is expected only with the first two flags set and the third clear.
        assertFalse(getActiveFastPathVisibility(true, false, false));
        assertTrue(shouldRetainActiveStructureAfterDetectionMiss(true, true, 2, 3));
        // Retention with misses inside the limit still needs the second flag.
        assertFalse(shouldRetainActiveStructureAfterDetectionMiss(true, false, 2, 3));
    }

    @Test
    void visibilityRayHitOnFaceNearSampleCounts() {
        BoundingBox box = new BoundingBox(0, 0, 0, 4, 4, 4);
        BlockPos hitPos = new BlockPos(0, 2, 2);
        Vec3 hitLocation = new Vec3(0.0, 2.5, 2.5);
        // The hit block is on the least-x face of a 0..4 box, and the hit location is the centre
        // of that face. The sample is 0.5 away along z, so 0.25 squared.
        Vec3 sample = new Vec3(0.0, 2.5, 3.0);
        assertTrue(isVisibilityRayHitVisible(hitPos, hitLocation, sample, box));
        BoundingBox elsewhere = new BoundingBox(10, 10, 10, 12, 12, 12);
        // Samples and boxes go in as two lists. With a null first sample and a far first box, the
        // hit still counts, so a null sample is tolerated.
        assertTrue(isDirectVisibilityRayHitVisible(hitPos, hitLocation,
                Arrays.asList(null, sample), List.of(elsewhere, box)));
    }

    @Test
    void candidatesAreRankedAndCutToLimit() {
        List<Integer> candidates = List.of(5, 1, 4, 2, 3);
        assertEquals(List.of(1, 2, 3), sortAndLimitCandidates(candidates, 3, Comparator.naturalOrder()));
        // A limit of 0 returns every candidate sorted, rather than none.
        assertEquals(List.of(1, 2, 3, 4, 5), sortAndLimitCandidates(candidates, 0, Comparator.naturalOrder()));
    }

    @Test
    void pieceBoxesNearPositionAreSelected() {
        List<BoundingBox> expected = List.of(NORTH_1, UP_9);
        List<BoundingBox> fromList = selectLocalPieceBoxes(List.of(EAST_25, UP_9, NORTH_1), ORIGIN, 2);
        assertEquals(expected, fromList);
        // This selection left out EAST_25. It is expected to be recorded and exact, but not
        // complete.
        assertFlags(fromList, false, true, true);
        assertEquals(expected, selectLocalPieceBoxes(start(EAST_25, UP_9, NORTH_1), ORIGIN, 2));

        List<BoundingBox> fallback = createFallbackPieceBoxes(EAST_25);
        // Refining the fallback built from EAST_25 yields the same nearest two as a direct
        // selection, whether the pieces come from a list or from a start.
        assertEquals(expected, refinePieceGeometryForLocalChecks(fallback, List.of(EAST_25, UP_9, NORTH_1), ORIGIN, 2));
        assertEquals(expected, refinePieceGeometryForLocalChecks(fallback, start(EAST_25, UP_9, NORTH_1), ORIGIN, 2));
    }

    @Test
    void representativePieceBoxesAreSelectedUnderLimit() {
        List<BoundingBox> all = selectRepresentativePieceBoxes(List.of(EAST_25, UP_9), 2);
        assertEquals(List.of(EAST_25, UP_9), all);
        assertFlags(all, true, true, true);
        // Two boxes under a limit of two count as not truncated, and all three flags hold.
        assertFalse(isPieceSelectionTruncated(2, 2));

        List<BoundingBox> cut = selectRepresentativePieceBoxes(start(EAST_25, UP_9, NORTH_1), 2);
        // No position is passed here, so the cut keeps UP_9 and then EAST_25 and drops NORTH_1,
        // even though NORTH_1 is nearest the origin.
        assertEquals(List.of(UP_9, EAST_25), cut);
        assertFlags(cut, false, true, false);
        assertTrue(isPieceSelectionTruncated(3, 2));
        // A limit of 0 does not count as truncated, in line with 0 meaning no cap at 172.
        assertFalse(isPieceSelectionTruncated(3, 0));
    }

    @Test
    void equalDistancesKeepArrivalOrderAndFartherBoxesAreCut() {
        BoundingBox inside = new BoundingBox(-1, -1, -1, 1, 1, 1);
        BoundingBox east = new BoundingBox(3, 0, 0, 4, 0, 0);
        BoundingBox up = new BoundingBox(0, 3, 0, 0, 4, 0);
        BoundingBox south = new BoundingBox(0, 0, 3, 0, 0, 4);
        // inside contains the origin. east, up and south each lie 3 away, 9 squared, so the tie
        // keeps input order, and south, last of the three, falls past the limit.
        assertEquals(List.of(inside, east, up), selectLocalPieceBoxes(List.of(east, up, south, inside), ORIGIN, 3));
    }

    @Test
    void equalCandidatesKeepInputOrderWhenCut() {
        List<String> candidates = List.of("bb", "a", "cc", "d", "ee");
        // The lengths are 2, 1, 2, 1, 2, so a stable ascending sort gives a, d, bb, cc, ee before
        // the cut to three.
        assertEquals(List.of("a", "d", "bb"), sortAndLimitCandidates(
                candidates, 3, Comparator.comparingInt(String::length)));
    }

    @Test
    void cutRepresentativeSelectionKeepsOutermostBoxOnEachSide() {
        BoundingBox inner = new BoundingBox(0, 0, 0, 1, 1, 1);
        BoundingBox west = new BoundingBox(-10, 0, 0, -9, 1, 1);
        BoundingBox east = new BoundingBox(10, 0, 0, 11, 1, 1);
        BoundingBox down = new BoundingBox(0, -10, 0, 1, -9, 1);
        BoundingBox up = new BoundingBox(0, 10, 0, 1, 11, 1);
        BoundingBox north = new BoundingBox(0, 0, -10, 1, 1, -9);
        BoundingBox south = new BoundingBox(0, 0, 10, 1, 1, 11);
        BoundingBox[] boxes = {inner, west, new BoundingBox(2, 0, 0, 3, 1, 1), east, down,
                new BoundingBox(4, 0, 0, 5, 1, 1), up, north, south};
        // The six outer boxes reach 10 out on each side. With 7 slots, the expected list holds
        // those six in west, east, down, up, north, south order, then inner, and the boxes at x 2
        // and 4 are dropped.
        List<BoundingBox> expected = List.of(west, east, down, up, north, south, inner);
        assertEquals(expected, selectRepresentativePieceBoxes(List.of(boxes), 7));
        assertEquals(expected, selectRepresentativePieceBoxes(start(boxes), 7));
    }

    @Test
    void sampledBoxesAreTheMiddleOfEqualBands() {
        BoundingBox[] row = new BoundingBox[10];
        for (int i = 0; i < row.length; i++) {
            row[i] = new BoundingBox(i, 0, 0, i, 0, 0);
        }
        // row[0] and row[9] are the x extremes. The two remaining slots are expected to hold
        // row[1] and row[3].
        List<BoundingBox> expected = List.of(row[0], row[9], row[1], row[3]);
        assertEquals(expected, selectRepresentativePieceBoxes(List.of(row), 4));
        assertEquals(expected, selectRepresentativePieceBoxes(start(row), 4));
    }

    @Test
    void boxListSelectionFillsUpWhenSampledBoxesRepeatExtremes() {
        BoundingBox west = new BoundingBox(-10, 0, 0, -9, 1, 1);
        BoundingBox inner = new BoundingBox(0, 0, 0, 1, 1, 1);
        BoundingBox east = new BoundingBox(10, 0, 0, 11, 1, 1);
        // The third box copies west's coordinates but is a separate instance. The expected west is
        // the first instance, and the free slot goes to inner.
        List<BoundingBox> boxes = List.of(west, inner, new BoundingBox(-10, 0, 0, -9, 1, 1),
                new BoundingBox(2, 0, 0, 3, 1, 1), east);
        assertEquals(List.of(west, east, inner), selectRepresentativePieceBoxes(boxes, 3));
    }

    @Test
    void nullPiecesAndNullBoxesAreSkipped() {
        List<BoundingBox> boxes = Arrays.asList(null, UP_9, null);
        StructureStart start = new StructureStart(
                Arrays.asList(null, new StructurePiece(null), new StructurePiece(UP_9)));
        assertEquals(List.of(UP_9), selectLocalPieceBoxes(boxes, ORIGIN, 2));
        assertEquals(List.of(UP_9), selectLocalPieceBoxes(start, ORIGIN, 2));
        assertEquals(List.of(UP_9), selectRepresentativePieceBoxes(boxes, 1));
        List<BoundingBox> fromStart = selectRepresentativePieceBoxes(start, 1);
        assertEquals(List.of(UP_9), fromStart);
        // Counts as complete although the start has three pieces, only one of which has a box.
        assertTrue(hasCompletePieceGeometry(fromStart));
        assertTrue(selectRepresentativePieceBoxes(Arrays.asList(null, null), 1).isEmpty());
        // A start whose only piece has no box gives an empty selection.
        assertTrue(selectRepresentativePieceBoxes(start((BoundingBox) null), 1).isEmpty());
    }

    @Test
    void rayHitInsideOffBoxOrFarFromSamplesIsNotVisible() {
        BoundingBox box = new BoundingBox(0, 0, 0, 4, 4, 4);
        Vec3 sample = new Vec3(0.0, 2.0, 2.0);
        BlockPos onFace = new BlockPos(0, 2, 2);
        // The hit block lies inside the box, not on a face, so it is not visible even with the hit
        // location on the sample.
        assertFalse(isVisibilityRayHitVisible(new BlockPos(2, 2, 2), sample, sample, box));
        // The hit block lies outside the box at x 5.
        assertFalse(isVisibilityRayHitVisible(new BlockPos(5, 0, 2), sample, sample, box));
        assertFalse(isVisibilityRayHitVisible(onFace, new Vec3(0.0, 2.0, 2.8), sample, box));
        // A hit 0.75 from the sample counts and one 0.8 away does not, so the cut-off lies between
        // them.
        assertTrue(isVisibilityRayHitVisible(onFace, new Vec3(0.0, 2.0, 2.75), sample, box));
        assertFalse(isDirectVisibilityRayHitVisible(new BlockPos(2, 2, 2), sample, List.of(sample), List.of(box)));
        assertFalse(isDirectVisibilityRayHitVisible(onFace, new Vec3(0.0, 2.0, 2.8), List.of(sample), List.of(box)));
    }

    @Test
    void missToleranceIsOffAtMaximumZeroAndEndsPastMaximum() {
        assertFalse(shouldRetainActiveStructureAfterDetectionMiss(true, true, 1, 0));
        assertTrue(shouldRetainActiveStructureAfterDetectionMiss(true, true, 3, 3));
        assertFalse(shouldRetainActiveStructureAfterDetectionMiss(true, true, 4, 3));
        // A maximum of 0 turns retention off, a count equal to the maximum keeps the structure,
        // one past it drops it, and a count of 0 does not retain.
        assertFalse(shouldRetainActiveStructureAfterDetectionMiss(true, true, 0, 3));
    }

    @Test
    void localDetectionWaitsOutInitialTicksButNeverInSingleplayer() {
        assertTrue(shouldSuspendLocalDetectionForServer(true, false, false, 5));
        assertFalse(shouldSuspendLocalDetectionForServer(true, false, false, 0));
        // With the second and third arguments set, five remaining ticks do not suspend detection.
        assertFalse(shouldSuspendLocalDetectionForServer(true, true, true, 5));
    }

    @Test
    void sizeDisableIsLiftedByPersonalizationButUserDisableIsNot() {
        assertTrue(shouldSkipStructureForDetection(false, false, true));
        assertFalse(shouldSkipStructureForDetection(false, true, true));
        // The third argument skips the structure unless the second lifts it. When the first
        // argument is set, the second does not lift it.
        assertTrue(shouldSkipStructureForDetection(true, true, false));
    }

    @Test
    void fallbackBoxCarriesNoFlagsWhilePlainListsCountAsComplete() {
        assertFlags(createFallbackPieceBoxes(EAST_25), false, false, false);
        assertFlags(createFallbackPieceBoxes(null), false, false, false);
        assertFlags(List.of(EAST_25), true, true, true);
        // A fallback list reports no flags even when built from a real box. A plain one-element
        // list reports all three, and an empty list reports none.
        assertFlags(List.of(), false, false, false);
    }

    @Test
    void refineReturnsCachedListItselfWhenExactOrWhenNothingIsFound() {
        List<BoundingBox> exact = selectLocalPieceBoxes(List.of(EAST_25), ORIGIN, 1);
        // assertSame requires the very list passed in back, since an exact selection is expected
        // not to be refined.
        assertSame(exact, refinePieceGeometryForLocalChecks(exact, List.of(NORTH_1), ORIGIN, 1));
        assertSame(exact, refinePieceGeometryForLocalChecks(exact, start(NORTH_1), ORIGIN, 1));
        List<BoundingBox> fallback = createFallbackPieceBoxes(EAST_25);
        // With no pieces to choose from, the fallback comes back as the same instance.
        assertSame(fallback, refinePieceGeometryForLocalChecks(fallback, List.of(), ORIGIN, 1));
        assertSame(fallback, refinePieceGeometryForLocalChecks(fallback, start(), ORIGIN, 1));
    }
}
