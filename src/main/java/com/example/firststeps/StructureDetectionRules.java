/*
 * Pure static rules for a client-side structure detector. They combine server sync and visibility
 * flags into yes/no decisions, sort and cap candidate lists, and pick which piece bounding boxes
 * stand for a structure. Piece selections come back as PieceBoxList, whose three flags (complete,
 * recorded, exact for local checks) are later read back by the has*Geometry methods. Any other
 * list is judged only by whether it is empty. The ray helpers accept a hit only if the hit block
 * lies on a box's outer shell and the hit location is close to a sample point. No mutable state is
 * shared; the only static field is a constant.
 */
package com.example.firststeps;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

final class StructureDetectionRules {
    /**
     * Equals 0.5625. A ray hit counts only when hitLocation.m_82557_(sample) is at most this
     * value.
     */
    private static final double MAX_VISIBILITY_SAMPLE_DISTANCE_SQR = 0.75 * 0.75;

    private StructureDetectionRules() {
    }

    /**
     * A non-empty id is returned unchanged, and null or "" gives null. The visibility flag plays
     * no part in the result.
     */
    static String resolveServerPacketStructureId(String structureId, boolean serverReportedVisible) {
        return structureId != null && !structureId.isEmpty() ? structureId : null;
    }

    /**
     * True exactly for a null or empty id, because it mirrors resolveServerPacketStructureId
     * returning null.
     */
    static boolean shouldClearStructureAfterServerPacket(String structureId, boolean serverReportedVisible) {
        return resolveServerPacketStructureId(structureId, serverReportedVisible) == null;
    }

    /**
     * Delegates to the structure rule, so the title and the structure are always cleared under the
     * same condition.
     */
    static boolean shouldClearDisplayedTitleAfterServerPacket(String structureId, boolean serverReportedVisible) {
        return shouldClearStructureAfterServerPacket(structureId, serverReportedVisible);
    }

    static boolean shouldBlockServerVisibilityRetry(boolean serverSyncActive, boolean serverReportedVisible) {
        return serverSyncActive && !serverReportedVisible;
    }

    static boolean shouldClearTitleForHiddenServerPacket(boolean serverSyncActive, boolean hasCurrentStructure,
            boolean serverReportedVisible) {
        return serverSyncActive && hasCurrentStructure && !serverReportedVisible;
    }

    static boolean shouldPreserveTitleShownAfterServerVisibilityHidden(
            boolean hasCurrentStructure,
            boolean titleAlreadyShown,
            boolean serverReportedVisible
    ) {
        return hasCurrentStructure && titleAlreadyShown && !serverReportedVisible;
    }

    static boolean shouldTrustVisibleServerState(
            boolean serverModPresent,
            boolean serverStatePacketReceived,
            boolean serverReportedVisible
    ) {
        return serverModPresent && serverStatePacketReceived && serverReportedVisible;
    }

    /**
     * A user disable always wins. The size-based auto-disable applies only when no personalization
     * is enabled, so (false, true, true) gives false.
     */
    static boolean shouldSkipStructureForDetection(
            boolean disabledByUser,
            boolean hasEnabledPersonalization,
            boolean autoDisabledBySize
    ) {
        return disabledByUser || (!hasEnabledPersonalization && autoDisabledBySize);
    }

    /**
     * Local detection pauses only for a server with the mod that is not local singleplayer. It
     * pauses once a state packet has arrived, or while the wait counter is above 0. With 0 ticks
     * and no packet, local detection runs.
     */
    static boolean shouldSuspendLocalDetectionForServer(
            boolean serverModPresent,
            boolean localSingleplayer,
            boolean serverStatePacketReceived,
            int initialStateWaitTicks
    ) {
        return serverModPresent && !localSingleplayer && (serverStatePacketReceived || initialStateWaitTicks > 0);
    }

    static boolean shouldClearRuntimeStateWhenDisabled(boolean enabled, boolean hasRuntimeState) {
        return !enabled && hasRuntimeState;
    }

    /**
     * Leaving the structure or a pending recheck forces false, whatever the stored visible flag
     * says.
     */
    static boolean getActiveFastPathVisibility(boolean activeStateVisible, boolean stillInside,
            boolean needsRecheck) {
        return stillInside && !needsRecheck && activeStateVisible;
    }

    /**
     * A miss is tolerated only if the limit is positive and the count is between 1 and the limit.
     * With a max of 3: 3 misses gives true, 4 gives false, and 0 gives false.
     */
    static boolean shouldRetainActiveStructureAfterDetectionMiss(boolean hasActiveCandidate, boolean stillWithinRange,
            int consecutiveMisses, int maxConsecutiveMisses) {
        return hasActiveCandidate && stillWithinRange && maxConsecutiveMisses > 0
                && consecutiveMisses > 0 && consecutiveMisses <= maxConsecutiveMisses;
    }

    static boolean shouldUseAuthoritativeStructureSnapshot(boolean hasAuthoritativeSnapshot, boolean highSpeed) {
        return hasAuthoritativeSnapshot || !highSpeed;
    }

    /**
     * A limit of 0 or less means no cap, so the result is never truncated. For example, 10 pieces
     * with a limit of 8 gives true.
     */
    static boolean isPieceSelectionTruncated(int validPieceCount, int limit) {
        return limit > 0 && validPieceCount > limit;
    }

    /**
     * Every flag is false, so hasRecordedPieceGeometry reports false even when the fallback box is
     * present.
     */
    static List<BoundingBox> createFallbackPieceBoxes(BoundingBox fallbackBox) {
        return fallbackBox == null
                ? new PieceBoxList(List.of(), false, false, false)
                : new PieceBoxList(List.of(fallbackBox), false, false, false);
    }

    /**
     * A plain non-empty list counts as complete. A PieceBoxList counts only if it was built with
     * complete set.
     */
    static boolean hasCompletePieceGeometry(List<BoundingBox> pieceBoxes) {
        return pieceBoxes != null && !pieceBoxes.isEmpty()
                && (!(pieceBoxes instanceof PieceBoxList selection) || selection.complete);
    }

    /**
     * For a PieceBoxList only the flag decides, so a one-box fallback list gives false. Plain
     * lists count when they are not empty.
     */
    static boolean hasRecordedPieceGeometry(List<BoundingBox> pieceBoxes) {
        if (pieceBoxes instanceof PieceBoxList selection) {
            return selection.hasRecordedPieces;
        }
        return pieceBoxes != null && !pieceBoxes.isEmpty();
    }

    /**
     * Like the completeness test, but it also accepts nearest-box selections, which are marked
     * exact for local checks.
     */
    static boolean hasExactPieceGeometryForLocalChecks(List<BoundingBox> pieceBoxes) {
        return pieceBoxes != null && !pieceBoxes.isEmpty()
                && (!(pieceBoxes instanceof PieceBoxList selection) || selection.complete || selection.exactForLocalChecks);
    }

    /**
     * The result is the configured interval clamped to at least 1, so 0 or a negative value gives
     * 1.
     */
    static int getMovementAdjustedCheckInterval(int configuredInterval, double horizontalSpeedSqr) {
        return Math.max(1, configuredInterval);
    }

    static boolean shouldKeepPreviousDetectionStateWhileChunkStabilizing(boolean sameChunkSection, boolean chunkStable) {
        return !sameChunkSection && !chunkStable;
    }

    static boolean shouldReuseCachedStructureDuringDeferredDetection(boolean hasCachedState, boolean sameDimension) {
        return hasCachedState && sameDimension;
    }

    /**
     * Any null argument gives false. Otherwise the hit block must lie on the box surface and the
     * hit location must be within the threshold of the sample.
     */
    static boolean isVisibilityRayHitVisible(BlockPos hitPos, Vec3 hitLocation, Vec3 sample, BoundingBox boundingBox) {
        if (hitPos == null || hitLocation == null || sample == null || boundingBox == null) {
            return false;
        }
        return isOnBoundingBoxSurface(hitPos, boundingBox)
                && hitLocation.m_82557_(sample) <= MAX_VISIBILITY_SAMPLE_DISTANCE_SQR;
    }

    /**
     * Checks every box whose surface holds the hit block against every non-null sample, and the
     * first close sample gives true. Empty or null lists give false.
     */
    static boolean isDirectVisibilityRayHitVisible(BlockPos hitPos, Vec3 hitLocation, List<Vec3> samples,
            List<BoundingBox> boundingBoxes) {
        if (hitPos == null || hitLocation == null || samples == null || samples.isEmpty()
                || boundingBoxes == null || boundingBoxes.isEmpty()) {
            return false;
        }

        for (BoundingBox boundingBox : boundingBoxes) {
            if (!isOnBoundingBoxSurface(hitPos, boundingBox)) {
                continue;
            }
            for (Vec3 sample : samples) {
                if (sample != null && hitLocation.m_82557_(sample) <= MAX_VISIBILITY_SAMPLE_DISTANCE_SQR) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the limit is 0 or less, or the list already fits, the whole list is stable-sorted.
     * Otherwise a sorted window of at most limit entries is kept. Either way the result is an
     * immutable copy, and List.copyOf throws if a kept element is null.
     */
    static <T> List<T> sortAndLimitCandidates(List<T> candidates, int limit, Comparator<? super T> comparator) {
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }

        if (limit > 0 && candidates.size() > limit) {
            ArrayList<T> selected = new ArrayList<>(limit);
            for (T candidate : candidates) {
                // Once the window is full, a candidate equal to or worse than the last kept entry
                // is skipped. This makes earlier entries win ties, as a stable sort would.
                if (selected.size() == limit && comparator.compare(candidate, selected.get(limit - 1)) >= 0) {
                    continue;
                }
                int insertAt = findStableInsertionIndex(selected, candidate, comparator);
                // Trace with limit 2 and input [3,1,2]: the window goes [3], then [1,3], then 2 is
                // inserted at index 1 giving [1,2,3]. Removing index 2 leaves [1,2].
                selected.add(insertAt, candidate);
                if (selected.size() > limit) {
                    selected.remove(limit);
                }
            }
            return List.copyOf(selected);
        }

        ArrayList<T> sorted = new ArrayList<>(candidates);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    /**
     * Binary search for the first index whose element is strictly greater than the candidate, so
     * equal elements keep their arrival order. For [1,2,2,5] and candidate 2 it returns 3. The
     * unsigned shift keeps the midpoint non-negative even if low+high overflows.
     */
    private static <T> int findStableInsertionIndex(List<T> sorted, T candidate, Comparator<? super T> comparator) {
        int low = 0;
        int high = sorted.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (comparator.compare(candidate, sorted.get(middle)) < 0) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }

    /**
     * Keeps up to limit boxes nearest to pos, measured by the squared gap from the box. Ties keep
     * their input order and null boxes are skipped.
     */
    static List<BoundingBox> selectLocalPieceBoxes(List<BoundingBox> boxes, BlockPos pos, int limit) {
        if (boxes == null || boxes.isEmpty() || pos == null || limit <= 0) {
            return List.of();
        }

        ArrayList<BoundingBox> selected = new ArrayList<>(limit);
        for (BoundingBox box : boxes) {
            addLocalPieceBox(selected, box, pos, limit);
        }
        return createLocalPieceBoxList(selected);
    }

    /**
     * Same nearest-box selection, applied to the box that m_73547_ gives for each non-null piece.
     */
    static List<BoundingBox> selectLocalPieceBoxes(StructureStart start, BlockPos pos, int limit) {
        if (start == null || pos == null || limit <= 0) {
            return List.of();
        }

        ArrayList<BoundingBox> selected = new ArrayList<>(limit);
        for (StructurePiece piece : start.m_73602_()) {
            if (piece != null) {
                addLocalPieceBox(selected, piece.m_73547_(), pos, limit);
            }
        }
        return createLocalPieceBoxList(selected);
    }

    /**
     * Cached geometry that already passes the exact test is returned as is. Otherwise the nearest
     * boxes replace it, and the cache is kept if none are found.
     */
    static List<BoundingBox> refinePieceGeometryForLocalChecks(List<BoundingBox> cachedBoxes,
            List<BoundingBox> allBoxes, BlockPos pos, int limit) {
        if (hasExactPieceGeometryForLocalChecks(cachedBoxes)) {
            return cachedBoxes;
        }

        List<BoundingBox> localBoxes = selectLocalPieceBoxes(allBoxes, pos, limit);
        return localBoxes.isEmpty() ? cachedBoxes : localBoxes;
    }

    static List<BoundingBox> refinePieceGeometryForLocalChecks(List<BoundingBox> cachedBoxes,
            StructureStart start, BlockPos pos, int limit) {
        if (hasExactPieceGeometryForLocalChecks(cachedBoxes)) {
            return cachedBoxes;
        }

        List<BoundingBox> localBoxes = selectLocalPieceBoxes(start, pos, limit);
        return localBoxes.isEmpty() ? cachedBoxes : localBoxes;
    }

    /**
     * Walks back from the end only while the new box is strictly closer, so ties land after
     * earlier boxes. With limit 2 and distances [1,4], a new box at 4 gets index 2 and is dropped.
     * A new box at 2 goes to index 1, and the box at 4 is then trimmed.
     */
    private static void addLocalPieceBox(ArrayList<BoundingBox> selected, BoundingBox box, BlockPos pos, int limit) {
        if (box == null) {
            return;
        }

        double distance = distanceToBoundingBoxSqr(pos, box);
        int insertAt = selected.size();
        while (insertAt > 0 && distance < distanceToBoundingBoxSqr(pos, selected.get(insertAt - 1))) {
            insertAt--;
        }
        if (insertAt >= limit) {
            return;
        }

        selected.add(insertAt, box);
        if (selected.size() > limit) {
            selected.remove(limit);
        }
    }

    /**
     * An empty selection becomes a plain empty list, which every has*Geometry check treats as
     * having no geometry.
     */
    private static List<BoundingBox> createLocalPieceBoxList(List<BoundingBox> boxes) {
        return boxes.isEmpty()
                ? List.of()
                : new PieceBoxList(boxes, false, true, true);
    }

    /**
     * Example: pos (5,10,20) against bounds 8..12, 0..15 and 10..18 gives gaps 3, 0 and 2, so the
     * result is 13. Squaring in double avoids int overflow for far positions.
     */
    private static double distanceToBoundingBoxSqr(BlockPos pos, BoundingBox box) {
        int dx = distanceToRange(pos.m_123341_(), box.m_162395_(), box.m_162399_());
        int dy = distanceToRange(pos.m_123342_(), box.m_162396_(), box.m_162400_());
        int dz = distanceToRange(pos.m_123343_(), box.m_162398_(), box.m_162401_());
        return (double) dx * dx + (double) dy * dy + (double) dz * dz;
    }

    /**
     * Inclusive range: below min gives min minus value, above max gives value minus max, and
     * inside gives 0. For a range of 8..12, the value 5 gives 3 and the value 14 gives 2.
     */
    private static int distanceToRange(int value, int min, int max) {
        if (value < min) {
            return min - value;
        }
        return value > max ? value - max : 0;
    }

    /**
     * If every non-null box fits within limit, all of them are returned and flagged complete,
     * duplicates included. Otherwise the selection takes the extreme boxes, then evenly spaced
     * boxes, then the earliest boxes as filler. It deduplicates by bounds and flags the result as
     * not complete.
     */
    static List<BoundingBox> selectRepresentativePieceBoxes(List<BoundingBox> boxes, int limit) {
        if (boxes == null || boxes.isEmpty() || limit <= 0) {
            return List.of();
        }

        int validCount = 0;
        for (BoundingBox box : boxes) {
            if (box != null) {
                validCount++;
            }
        }
        if (validCount == 0) {
            return List.of();
        }
        if (validCount <= limit) {
            ArrayList<BoundingBox> complete = new ArrayList<>(validCount);
            for (BoundingBox box : boxes) {
                if (box != null) {
                    complete.add(box);
                }
            }
            return new PieceBoxList(complete, true, true, false);
        }

        LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
        // Strict comparisons keep the first box that reaches each extreme, so later ties do not
        // replace it.
        BoundingBox minX = null, maxX = null, minY = null, maxY = null, minZ = null, maxZ = null;
        for (BoundingBox box : boxes) {
            if (box == null) {
                continue;
            }
            if (minX == null || box.m_162395_() < minX.m_162395_()) minX = box;
            if (maxX == null || box.m_162399_() > maxX.m_162399_()) maxX = box;
            if (minY == null || box.m_162396_() < minY.m_162396_()) minY = box;
            if (maxY == null || box.m_162400_() > maxY.m_162400_()) maxY = box;
            if (minZ == null || box.m_162398_() < minZ.m_162398_()) minZ = box;
            if (maxZ == null || box.m_162401_() > maxZ.m_162401_()) maxZ = box;
        }

        // The extreme boxes go in first so that the span of the structure is represented. A box
        // that is extreme on several bounds collapses to one entry through the key map.
        addRepresentativeBox(selected, minX, limit);
        addRepresentativeBox(selected, maxX, limit);
        addRepresentativeBox(selected, minY, limit);
        addRepresentativeBox(selected, maxY, limit);
        addRepresentativeBox(selected, minZ, limit);
        addRepresentativeBox(selected, maxZ, limit);

        // Slot s targets ordinal floor((2s+1)·validCount/(2·limit)), the middle of each of limit
        // equal runs of non-null boxes. For 10 boxes and a limit of 4 the targets are 1, 3, 6 and
        // 8. Slots advance even when the map is already full.
        int slot = 0, ordinal = 0;
        int targetOrdinal = representativeTargetOrdinal(slot, validCount, limit);
        for (BoundingBox box : boxes) {
            if (box == null) {
                continue;
            }
            while (slot < limit && ordinal == targetOrdinal) {
                addRepresentativeBox(selected, box, limit);
                slot++;
                targetOrdinal = slot < limit ? representativeTargetOrdinal(slot, validCount, limit) : Integer.MAX_VALUE;
            }
            ordinal++;
        }

        // When duplicates left room, the earliest boxes not yet chosen fill the remaining slots.
        // Null boxes are ignored by addRepresentativeBox.
        if (selected.size() < limit) {
            for (BoundingBox box : boxes) {
                addRepresentativeBox(selected, box, limit);
                if (selected.size() >= limit) {
                    break;
                }
            }
        }

        return new PieceBoxList(List.copyOf(selected.values()), false, true, false);
    }

    /**
     * Counts pieces and finds the extreme boxes in one pass. When everything fits, it adds every
     * piece box, deduplicated by bounds, and flags the result complete. Unlike the list overload,
     * it has no final top-up pass.
     */
    static List<BoundingBox> selectRepresentativePieceBoxes(StructureStart start, int limit) {
        if (start == null || limit <= 0) {
            return List.of();
        }

        List<StructurePiece> pieces = start.m_73602_();
        int validCount = 0;
        BoundingBox minX = null, maxX = null, minY = null, maxY = null, minZ = null, maxZ = null;
        for (StructurePiece piece : pieces) {
            if (piece == null || piece.m_73547_() == null) {
                continue;
            }
            BoundingBox box = piece.m_73547_();
            validCount++;
            if (minX == null || box.m_162395_() < minX.m_162395_()) minX = box;
            if (maxX == null || box.m_162399_() > maxX.m_162399_()) maxX = box;
            if (minY == null || box.m_162396_() < minY.m_162396_()) minY = box;
            if (maxY == null || box.m_162400_() > maxY.m_162400_()) maxY = box;
            if (minZ == null || box.m_162398_() < minZ.m_162398_()) minZ = box;
            if (maxZ == null || box.m_162401_() > maxZ.m_162401_()) maxZ = box;
        }
        if (validCount == 0) {
            return List.of();
        }

        LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
        if (validCount > limit) {
            addRepresentativeBox(selected, minX, limit);
            addRepresentativeBox(selected, maxX, limit);
            addRepresentativeBox(selected, minY, limit);
            addRepresentativeBox(selected, maxY, limit);
            addRepresentativeBox(selected, minZ, limit);
            addRepresentativeBox(selected, maxZ, limit);
        }

        int slot = 0;
        int ordinal = 0;
        // Integer.MAX_VALUE as the target means the sampling loop never fires when all boxes fit.
        int targetOrdinal = validCount > limit ? representativeTargetOrdinal(slot, validCount, limit) : Integer.MAX_VALUE;
        for (StructurePiece piece : pieces) {
            if (piece == null || piece.m_73547_() == null) {
                continue;
            }
            BoundingBox box = piece.m_73547_();
            if (validCount <= limit) {
                addRepresentativeBox(selected, box, limit);
            } else {
                while (slot < limit && ordinal == targetOrdinal) {
                    addRepresentativeBox(selected, box, limit);
                    slot++;
                    targetOrdinal = slot < limit ? representativeTargetOrdinal(slot, validCount, limit) : Integer.MAX_VALUE;
                }
            }
            ordinal++;
        }
        return new PieceBoxList(List.copyOf(selected.values()), validCount <= limit, true, false);
    }

    /**
     * The product is taken in long so a large validCount cannot overflow. Because 2·slot+1 is less
     * than 2·limit, the result stays below validCount.
     */
    private static int representativeTargetOrdinal(int slot, int validCount, int limit) {
        return (int) (((long) (slot * 2 + 1) * validCount) / (limit * 2L));
    }

    /**
     * Does nothing once limit entries are held. putIfAbsent keeps the first box for a given set of
     * bounds, so boxes with equal bounds count only once.
     */
    private static void addRepresentativeBox(Map<BoundingBoxKey, BoundingBox> selected, BoundingBox box, int limit) {
        if (box == null || selected.size() >= limit) {
            return;
        }
        selected.putIfAbsent(new BoundingBoxKey(
                box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_()), box);
    }

    /**
     * The block must lie within the inclusive bounds and sit on at least one of the six bound
     * planes. For bounds 0..4 on each axis, (0,2,2) gives true, while (2,2,2) inside and (5,2,2)
     * outside give false.
     */
    private static boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
        if (pos.m_123341_() < boundingBox.m_162395_() || pos.m_123341_() > boundingBox.m_162399_()
                || pos.m_123342_() < boundingBox.m_162396_() || pos.m_123342_() > boundingBox.m_162400_()
                || pos.m_123343_() < boundingBox.m_162398_() || pos.m_123343_() > boundingBox.m_162401_()) {
            return false;
        }

        return pos.m_123341_() == boundingBox.m_162395_() || pos.m_123341_() == boundingBox.m_162399_()
                || pos.m_123342_() == boundingBox.m_162396_() || pos.m_123342_() == boundingBox.m_162400_()
                || pos.m_123343_() == boundingBox.m_162398_() || pos.m_123343_() == boundingBox.m_162401_();
    }

    /**
     * Record equality compares the six ints, so boxes with equal bounds share one map key.
     */
    private record BoundingBoxKey(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * Read-only list view whose flags travel with the instance. Inherited mutators throw
     * UnsupportedOperationException, and RandomAccess marks get as fast indexed access.
     */
    private static final class PieceBoxList extends AbstractList<BoundingBox> implements RandomAccess {
        private final List<BoundingBox> boxes;
        private final boolean complete;
        private final boolean hasRecordedPieces;
        private final boolean exactForLocalChecks;

        private PieceBoxList(List<BoundingBox> boxes, boolean complete, boolean hasRecordedPieces,
                boolean exactForLocalChecks) {
            // List.copyOf throws on null elements, which is why every producer filters out null
            // boxes before building.
            this.boxes = List.copyOf(boxes);
            this.complete = complete;
            this.hasRecordedPieces = hasRecordedPieces;
            this.exactForLocalChecks = exactForLocalChecks;
        }

        @Override
        public BoundingBox get(int index) {
            return boxes.get(index);
        }

        @Override
        public int size() {
            return boxes.size();
        }
    }
}
