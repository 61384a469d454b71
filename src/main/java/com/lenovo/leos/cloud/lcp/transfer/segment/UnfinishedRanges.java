/*
 * Holds byte ranges counted as done, as {offset, length} pairs kept sorted and merged, so that
 * getDoneLength can sum them and isComplete can compare the sum with totalLength. The odometer
 * constructors derive these ranges from the gaps around the ranges an odometer still holds, and
 * addSegment adds more.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UnfinishedRanges {

    /**
     * Orders segments by start offset only, which is the order mergeSegments depends on.
     */
    private final OffsetComparator store;
    private final long totalLength;
    private List<long[]> segments;

    public UnfinishedRanges(long totalLength) {
        this.totalLength = totalLength;
        store = new OffsetComparator();
        segments = new ArrayList<long[]>();
    }

    /**
     * Each gap before a remaining range's start counts as done. For example, length 10 with
     * remaining ranges 2->3 and 6->10 yields {0,2} and {3,3}, a done length of 5.
     */
    public UnfinishedRanges(ReadOdometer readOdo) {
        store = new OffsetComparator();
        segments = new ArrayList<long[]>();
        totalLength = readOdo.getTotalLength();
        Map<Long, Long> odometers = readOdo.getParts();

        long start = 0l;
        for (Map.Entry<Long, Long> entry : odometers.entrySet()) {
            Long leftOffsetStart = entry.getKey();
            Long leftOffsetEnd = entry.getValue();
            if (start >= leftOffsetStart) {
                start = leftOffsetEnd;
                continue;
            }
            segments.add(new long[]{start, leftOffsetStart - start});
            start = leftOffsetEnd;
        }

        Collections.sort(segments, new OffsetComparator());
        mergeSegments();
    }

    public UnfinishedRanges(WriteOdometer writeOdo) {
        store = new OffsetComparator();
        segments = new ArrayList<long[]>();
        totalLength = writeOdo.getTotalLength();
        Map<Long, Long> odometers = writeOdo.getParts();
        long start = 0l;
        for (Map.Entry<Long, Long> entry : odometers.entrySet()) {
            long leftOffset = entry.getKey();
            long leftLength = entry.getValue();
            if (start >= leftOffset) {
                start = leftOffset + leftLength;
                continue;
            }
            segments.add(new long[]{start, leftOffset - start});
            start = leftOffset + leftLength;
        }

        // Bytes between the last pending segment and the end of the most recently issued segment
        // also count as done.
        long maxOffset = writeOdo.getCurrentOffset() + writeOdo.getCurrentLength();
        if (start < maxOffset) {
            segments.add(new long[]{start, maxOffset - start});
        }

        Collections.sort(segments, new OffsetComparator());
        mergeSegments();
    }

    /**
     * Ignores zero or negative lengths. Otherwise it re-sorts and merges the list, so the sum of
     * lengths stays equal to the bytes covered.
     */
    public synchronized void addSegment(long offset, long length) {
        if (length > 0) {
            segments.add(new long[]{offset, length});
            Collections.sort(segments, store);
            mergeSegments();
        }
    }

    /**
     * Expects segments sorted by offset. A segment lying inside the previous one is dropped; one
     * that overlaps or touches it extends it and is then dropped. For example, {0,4},{2,5},{8,1}
     * becomes {0,7},{8,1}, and {0,4},{4,2} becomes {0,6}.
     */
    private void mergeSegments() {
        if (segments.size() > 1) {
            Iterator<long[]> segmentItr = segments.iterator();
            long[] last = null;
            while (segmentItr.hasNext()) {
                long[] cur = segmentItr.next();
                if (last == null) {
                    last = cur;
                    continue;
                }
                long lastEnd = last[0] + last[1];
                long curEnd = cur[0] + cur[1];
                if (lastEnd >= curEnd) {
                    segmentItr.remove();
                } else if (lastEnd >= cur[0]) {
                    last[1] = curEnd - last[0];
                    segmentItr.remove();
                } else {
                    last = cur;
                }
            }
        }
    }

    public synchronized long getDoneLength(){
        long count = 0;
        for (long[] ls : segments){
            count += ls[1];
        }
        return count;
    }

    public boolean isComplete(){
        return getDoneLength() == totalLength;
    }

    private final class OffsetComparator implements Comparator<long[]> {
        @Override
        public int compare(long[] o1, long[] o2) {
            return compareOffsets((long[]) o1, (long[]) o2);
        }

        public int compareOffsets(long[] o1, long[] o2) {
            return o1[0] < o2[0] ? -1 : (o1[0] == o2[0] ? 0 : 1);
        }
    }
}
