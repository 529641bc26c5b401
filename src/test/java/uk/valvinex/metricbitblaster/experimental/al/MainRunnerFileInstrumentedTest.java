/*
 * Tests helpers of MainRunnerFileInstrumented by capturing what they print and checking it against
 * results computed directly in the test. output() swaps System.out for a buffer while a job runs;
 * PrefixTreeTest uses it as well.
 */
package uk.valvinex.metricbitblaster.experimental.al;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import coreConcepts.Metric;
import dataPoints.cartesian.CartesianPoint;
import dataPoints.cartesian.Euclidean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.junit.Test;

import testloads.TestLoad;
import uk.valvinex.metricbitblaster.experimental.mutiThreaded.InstrumentedBlockSlice;
import uk.valvinex.metricbitblaster.referenceImplementation.ExclusionZone;
import uk.valvinex.metricbitblaster.referenceImplementation.RefPointSet;
import uk.valvinex.metricbitblaster.util.PointDistance;

public class MainRunnerFileInstrumentedTest {
    interface Job {
        void run() throws Exception;
    }

    /**
     * The finally block restores the console even when the job throws, so later tests print
     * normally.
     */
    static String output(Job job) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read back.
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    private static CartesianPoint point(double... coordinates) {
        return new CartesianPoint(coordinates);
    }

    @Test
    public void maxDistanceAndDistancesToPivots() throws Exception {
        Metric<CartesianPoint> metric = new Euclidean<>();
        CartesianPoint far1 = point(0, 0);
        CartesianPoint far2 = point(3, 3);
        // Of the four points, (0,0) and (3,3) are farthest apart at sqrt(18) ≈ 4.24, ahead of
        // (1,0)-(3,3) at sqrt(13); the two ends are compared as a set because their order is not
        // fixed.
        PointDistance<CartesianPoint> span = MainRunnerFileInstrumented.maxDistance(
                List.of(point(1, 0), far1, point(0, 2), far2), metric);
        assertEquals(Math.sqrt(18), span.distance, 1e-12);
        assertEquals(Set.of(far1, far2), Set.of(span.point1, span.point2));

        String printed = output(() -> MainRunnerFileInstrumented.distancesToPivots(
                point(0, 0), metric, List.of(point(3, 4), point(1, 0)), 0.5));
        // From the origin, (3,4) lies at 5 and (1,0) at 1, each printed beside the threshold 0.5;
        // carriage returns are dropped so that the comparison holds on any line separator.
        assertEquals("D,T\t5.0\t0.5\nD,T\t1.0\t0.5\n", printed.replace("\r", ""));
    }

    @Test
    public void queryBitSetDataFindsWhatBruteForceFinds() throws Exception {
        Metric<CartesianPoint> metric = new Euclidean<>();
        double threshold = 0.2;
        for (boolean fourPoint : new boolean[]{false, true}) {
            // A fresh load from the same seed gives both sheet kinds the same points; refs and
            // queries are taken out of it before the copy, so neither appears in dat.
            TestLoad tl = new TestLoad(4, 2020, true, true);
            List<CartesianPoint> refs = tl.getQueries(10);
            List<CartesianPoint> queries = tl.getQueries(10);
            List<CartesianPoint> dat = tl.getDataCopy();
            RefPointSet<CartesianPoint> rps = new RefPointSet<>(refs, metric);
            List<ExclusionZone<CartesianPoint>> ezs = new ArrayList<>();
            MainRunnerFileInstrumented.addSheetExclusions(dat, refs, rps, ezs, true, fourPoint);
            MainRunnerFileInstrumented.addBallExclusions(dat, refs, rps, ezs, true);

            int[] inCounts = new int[ezs.size()];
            int[] outCounts = new int[ezs.size()];
            List<InstrumentedBlockSlice<CartesianPoint>> slices = new ArrayList<>();
            List<Future<Object>> builds = new ArrayList<>();
            // Three slices share one pair of count arrays, and every build is awaited before
            // querying.
            for (int block = 0; block < 3; block++) {
                InstrumentedBlockSlice<CartesianPoint> slice = new InstrumentedBlockSlice<>(
                        dat, rps, ezs, dat.size(), 3, block, ezs.size(), inCounts, outCounts);
                slice.start();
                slices.add(slice);
                builds.add(slice.buildSliceBitSetData());
            }
            for (Future<Object> build : builds) {
                build.get();
            }
            String[] row = output(() -> MainRunnerFileInstrumented.queryBitSetData(dat.size(), queries, 4, metric,
                    threshold, ezs, rps, slices, refs.size(), 0, 0, true)).trim().split("\t");
            // Shuts the executors down so their threads end with the test.
            slices.forEach(InstrumentedBlockSlice::terminate);

            int expected = 0;
            for (CartesianPoint q : queries) {
                for (CartesianPoint p : dat) {
                    expected += metric.distance(q, p) <= threshold ? 1 : 0;
                }
            }
            // A nonzero brute-force count keeps the equality below from passing as 0 = 0.
            assertTrue(expected > 0);
            assertEquals(expected, Integer.parseInt(row[row.length - 1]));
            assertTrue(Long.parseLong(row[12]) > 0 || Long.parseLong(row[13]) > 0);
            // In plus out for zone 0 equals the data size only if the three slices cover each
            // point exactly once.
            assertEquals(dat.size(), inCounts[0] + outCounts[0]);
        }
    }

    @Test
    public void doExperimentPrintsOneLineForItsConfiguration() throws Exception {
        // One fixed configuration must print a single row; the fixed values checked in columns 8
        // to 10 satisfy 290 = 100 + 190.
        String[] lines = output(() -> MainRunnerFileInstrumented.doExperiment(
                20, 0.7, 1000, 5, "euc", false, 20, true, true)).trim().split("\n");
        assertEquals(1, lines.length);
        String[] row = lines[0].split("\t");
        assertEquals(List.of("290", "100", "190"), List.of(row[8], row[9], row[10]));
        assertTrue(Long.parseLong(row[21]) > 0);

        // Any exception type passes for an unrecognised metric name.
        assertThrows(Exception.class, () -> MainRunnerFileInstrumented.doExperiment(
                20, 0.7, 1000, 5, "manhattan", false, 20, true, true));
    }
}
