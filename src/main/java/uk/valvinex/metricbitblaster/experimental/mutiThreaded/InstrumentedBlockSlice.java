/*
 * Splits one shared point list into contiguous slices and, for each slice, builds one bit set per
 * exclusion zone marking which of its points lie inside that zone. Each slice owns a single-thread
 * executor, so start() must run before any task is submitted and terminate() after the last one.
 * buildSliceBitSetData() fills the bit sets and adds per-zone in and out tallies into count arrays
 * shared by every slice. A query must come after its build, since querySlice() combines those bit
 * sets into candidates and checks each candidate with the real metric.
 */
package uk.valvinex.metricbitblaster.experimental.mutiThreaded;

import coreConcepts.Metric;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import uk.valvinex.metricbitblaster.referenceImplementation.ExclusionZone;
import uk.valvinex.metricbitblaster.referenceImplementation.RefPointSet;

/**
 * One slice of the data, with a bit set per exclusion zone over its points. Its work runs on a
 * thread of its own, from start() until terminate().
 */
public class InstrumentedBlockSlice<T> {
    private final List<T> dat;
    private final RefPointSet<T> rps;
    private final List<ExclusionZone<T>> ezs;
    private final int[] ez_in_counts;
    private final int[] ez_out_counts;
    // this slice holds the points from first (inclusive) to last (exclusive)
    private final int first;
    private final int last;
    private final BitSet[] bitSets;
    private ExecutorService executor;

    public InstrumentedBlockSlice(List<T> dat, RefPointSet<T> rps, List<ExclusionZone<T>> ezs, int dataSize,
                                  int number_of_slices, int block, int noOfBitSets, int[] ez_in_counts, int[] ez_out_counts) {
        this.dat = dat;
        this.rps = rps;
        this.ezs = ezs;
        this.ez_in_counts = ez_in_counts;
        this.ez_out_counts = ez_out_counts;
        // The long cast keeps dataSize * block from overflowing int; e.g. 10 points in 3 slices
        // give blocks 0..3, 3..6 and 6..10, and since each last equals the next first, every point
        // falls in exactly one slice.
        this.first = (int) ((long) dataSize * block / number_of_slices);
        this.last = (int) ((long) dataSize * (block + 1) / number_of_slices);
        // Only the slots exist here; the sets are created by the build, and noOfBitSets is used as
        // an index into ezs, so it must not exceed ezs.size().
        this.bitSets = new BitSet[noOfBitSets];
    }

    public void start() {
        // A single thread runs this slice's tasks one at a time in submission order, so a query
        // submitted after a build runs after it.
        executor = Executors.newSingleThreadExecutor();
    }

    public void terminate() {
        executor.shutdown();
    }

    public Future<Object> buildSliceBitSetData() {
        return executor.submit(() -> {
            int size = last - first;
            // Tallies are kept locally so that the shared arrays are locked once per build rather
            // than once per point.
            int[] in_counts = new int[bitSets.length];
            for (int i = 0; i < bitSets.length; i++) {
                bitSets[i] = new BitSet(size);
            }
            for (int p = 0; p < size; p++) {
                double[] dists = rps.extDists(dat.get(first + p));
                for (int i = 0; i < bitSets.length; i++) {
                    if (ezs.get(i).isIn(dists)) {
                        // Bit p stands for dat element first + p, so indices are relative to the
                        // slice start.
                        bitSets[i].set(p);
                        in_counts[i]++;
                    }
                }
            }
            // the count arrays are shared by all slices, which build at the same time
            synchronized (ez_in_counts) {
                for (int i = 0; i < bitSets.length; i++) {
                    ez_in_counts[i] += in_counts[i];
                    // Out is size minus in, e.g. 4 points with 1 inside gives out 3, so in plus
                    // out per zone sums to the whole data once every slice has built.
                    ez_out_counts[i] += size - in_counts[i];
                }
            }
            return null;
        });
    }

    public Future<List<T>> querySlice(double threshold, Metric<T> metric, T q, List<Integer> mustBeIn,
                                      List<Integer> cantBeIn, LongAdder bitTime, LongAdder distanceCalcs, LongAdder filterTime) {
        return executor.submit(() -> {
            long bitStart = System.currentTimeMillis();
            BitSet candidates = new BitSet(last - first);
            // Starts with every slice point as a candidate; with empty mustBeIn and cantBeIn
            // nothing is removed and every point gets a distance check.
            candidates.set(0, last - first);
            for (int i : mustBeIn) {
                candidates.and(bitSets[i]);
            }
            for (int i : cantBeIn) {
                candidates.andNot(bitSets[i]);
            }
            bitTime.add(System.currentTimeMillis() - bitStart);

            long filterStart = System.currentTimeMillis();
            List<T> results = new ArrayList<>();
            // nextSetBit returns -1 past the last set bit, which ends the loop.
            for (int p = candidates.nextSetBit(0); p >= 0; p = candidates.nextSetBit(p + 1)) {
                T point = dat.get(first + p);
                if (metric.distance(q, point) <= threshold) {
                    results.add(point);
                }
            }
            // The cardinality equals the number of metric calls made in the loop above.
            distanceCalcs.add(candidates.cardinality());
            filterTime.add(System.currentTimeMillis() - filterStart);
            return results;
        });
    }
}
