/*
 * Benchmarks metric range search over generated Euclidean test data. Each run builds ball and/or
 * sheet exclusion zones around reference points and splits the data across 24
 * InstrumentedBlockSlice workers, which build their bit-set data in parallel. It then runs every
 * query against each slice and prints one tab-separated line of counts and timings under a
 * matching header. doExperiment fixes the order: load points, build zones (sheets before balls, so
 * zone indices follow that order), start the slices, wait for every build, query, then terminate
 * the slices.
 */
package uk.valvinex.metricbitblaster.experimental.al;

import coreConcepts.Metric;

import dataPoints.cartesian.CartesianPoint;
import dataPoints.cartesian.Euclidean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import testloads.CartesianThresholds;
import testloads.TestLoad;

import uk.valvinex.metricbitblaster.experimental.mutiThreaded.InstrumentedBlockSlice;
import uk.valvinex.metricbitblaster.referenceImplementation.BallExclusion;
import uk.valvinex.metricbitblaster.referenceImplementation.ExclusionZone;
import uk.valvinex.metricbitblaster.referenceImplementation.RefPointSet;
import uk.valvinex.metricbitblaster.referenceImplementation.SheetExclusion;
import uk.valvinex.metricbitblaster.referenceImplementation.SheetExclusion3p;
import uk.valvinex.metricbitblaster.referenceImplementation.SheetExclusion4p;
import uk.valvinex.metricbitblaster.util.Filename;
import uk.valvinex.metricbitblaster.util.PointDistance;

public class MainRunnerFileInstrumented {
    /**
     * Step between neighbouring ball radii; addBallExclusions also uses it to respace the radii
     * when balanced.
     */
    protected static final double RADIUS_INCREMENT = 0.3;

    // used for ExclusionZone radii
    private static double MEAN_DIST = 1.81;
    /**
     * One radius per ball around each reference point, so its length of 5 sets how many balls each
     * reference point contributes and enters the bit-set count in doExperiment.
     */
    protected static double[] ball_radii = new double[]{MEAN_DIST - 2 * RADIUS_INCREMENT, MEAN_DIST - RADIUS_INCREMENT, MEAN_DIST, MEAN_DIST - RADIUS_INCREMENT, MEAN_DIST - 2 * RADIUS_INCREMENT};

    public static void main(String[] args) {
        try {
            // Fixed settings for every run; the header printed below names, in order, the columns
            // that queryBitSetData prints for each run.
            int dimensions = 20;
            int dataSize = 1_000_000;
            int querySize = 1_000;
            String metricName = "euc";

            boolean fourPoint = false;

            System.out.println(
                    Filename.getFileName() + "\t"
                            + "metric" + "\t"
                            + "dimensions" + "\t"
                            + "dataSize" + "\t"
                            + "num queries" + "\t"
                            + "TR_BR:" + "\t"
                            + "threshold" + "\t"
                            + "noOfRefPoints" + "\t"
                            + "num_balls + num_sheets" + "\t"
                            + "num_balls" + "\t"
                            + "num_sheets" + "\t"
                            + "CME:" + "\t"
                            + "cantbes" + "\t"
                            + "mustbes" + "\t"
                            + "partitionsExcluded" + "\t"
                            + "EBFT:" + "\t"
                            + "exclusion_time" + "\t"
                            + "bit time" + "\t"
                            + "filter time" + "\t"
                            + "total time" + "\t"
                            + "D,D/Q,R:" + "\t"
                            + "distances" + "\t"
                            + "d/querty" + "\t"
                            + "noOfResults"
            );
            // Reference point counts 20, 25, 30, 35, 40 and 45, each run with balls and sheets,
            // then balls only, then sheets only.
            for (int noOfRefPoints = 20; noOfRefPoints < 50; noOfRefPoints += 5) {
                doExperiment(dimensions, 0.7, dataSize, querySize, metricName, fourPoint, noOfRefPoints, true, true);
                doExperiment(dimensions, 0.7, dataSize, querySize, metricName, fourPoint, noOfRefPoints, true, false);
                doExperiment(dimensions, 0.7, dataSize, querySize, metricName, fourPoint, noOfRefPoints, false, true);
            }

        } catch (Exception e) {
            // The catch sits outside the loop, so one failing run stops all later runs.
            System.out.println("Fatal error in doExperiment");
            e.printStackTrace();
        }
    }

    /**
     * Runs one configuration end to end and prints its result line through queryBitSetData.
     */
    public static void doExperiment(
            int dimensions, double offset, int dataSize, int querySize, String metricName,
            boolean fourPoint, int noOfRefPoints, boolean balls, boolean sheets) throws Exception {

        // The load holds enough points for data, queries and reference points together; refs are
        // requested before queries, and both before the data copy is taken.
        TestLoad tl = new TestLoad(dimensions, dataSize + querySize + noOfRefPoints, true, true);
        List<CartesianPoint> refs = tl.getQueries(noOfRefPoints);
        List<CartesianPoint> queries = tl.getQueries(querySize);
        List<CartesianPoint> dat = tl.getDataCopy();

        Metric<CartesianPoint> metric = getMetric(metricName);

        double threshold = CartesianThresholds.getThreshold(metric.getMetricName(), dimensions, 1);
        int number_of_slices = 24;
        boolean balanced = true;
        // Unordered pairs of reference points, one sheet each: 20 refs give 19*20/2 = 190, and
        // with 5 radii the balls add 20*5 = 100, so noOfBitSets is 290 when both kinds are on, the
        // same as the number of zones the add methods append.
        int nChoose2 = (((noOfRefPoints - 1) * noOfRefPoints) / 2);
        int noOfBitSets = (sheets ? nChoose2 : 0)
                + (balls ? noOfRefPoints * ball_radii.length : 0);

        RefPointSet<CartesianPoint> rps = new RefPointSet<>(refs, metric);

        List<ExclusionZone<CartesianPoint>> ezs = new ArrayList<>();
        int num_sheets = 0;
        if (sheets) {
            addSheetExclusions(dat, refs, rps, ezs, balanced, fourPoint);
            // Sheets go in first and take indices 0 to num_sheets-1, which lets the ball count be
            // found by subtraction below.
            num_sheets = ezs.size();
        }
        int num_balls = 0;
        if (balls) {
            addBallExclusions(dat, refs, rps, ezs, balanced);
            num_balls = ezs.size() - num_sheets;
        }

        ArrayList<InstrumentedBlockSlice<CartesianPoint>> block_slices = new ArrayList<>();

        // One counter per zone, the same two arrays shared by every slice.
        int[] ez_in_counts = new int[noOfBitSets];
        int[] ez_out_counts = new int[noOfBitSets];

        // Every slice receives the whole data list with its block index and the slice count, and
        // is started before its build is requested.
        for (int block = 0; block < number_of_slices; block++) {
            InstrumentedBlockSlice<CartesianPoint> bs =
                    new InstrumentedBlockSlice<>(dat, rps, ezs, dat.size(),
                            number_of_slices, block, noOfBitSets, ez_in_counts, ez_out_counts);
            bs.start();
            block_slices.add(bs);
        }

        List<Future<Object>> futures = new ArrayList<>();
        for (InstrumentedBlockSlice<CartesianPoint> slice : block_slices) {
            futures.add(slice.buildSliceBitSetData());
        }

        // Waiting on every build here means no query is issued while a slice is still building.
        for (Future<Object> f : futures) {
            f.get(); // wait for completion
        }

        queryBitSetData(dat.size(), queries, dimensions, metric, threshold, ezs, rps
                , block_slices, refs.size(), num_sheets, num_balls, true);
        // terminate threads
        for (InstrumentedBlockSlice<CartesianPoint> slice : block_slices) {
            // Slices are terminated only after all queries; an exception thrown earlier in this
            // method skips this step.
            slice.terminate();
        }
    }

    /**
     * Prints the distance from each point to the given centroid, one per line.
     */
    private static void distancesToCentre(CartesianPoint centroid, Metric<CartesianPoint> metric, List<CartesianPoint> dat) {
        for (CartesianPoint c : dat) {
            System.out.println(metric.distance(c, centroid));
        }
    }

    /**
     * Prints one D,T line per reference point with its distance to the centroid and the threshold.
     */
    public static void distancesToPivots(CartesianPoint centroid,
                                         Metric metric, List<CartesianPoint> refs, double threshold) {
        for (CartesianPoint ref : refs) {
            double distance_to_centroid = metric.distance(centroid, ref);
            System.out.println("D,T" + "\t" + distance_to_centroid + "\t" + threshold);
        }
    }

    /**
     * Looks for the data point whose distances to the two points of point_distance best balance
     * and sum to their separation, keeping the lowest score seen; the outer loop repeats the scan
     * until the point left by the scan equals the one from two scans before.
     */
    @SuppressWarnings("unused")
    private static CartesianPoint findCentroid(List<CartesianPoint> data, PointDistance<CartesianPoint> point_distance, Metric metric) {
        double ref1_ref2_distance = point_distance.distance;
        CartesianPoint ref1 = point_distance.point1;
        CartesianPoint ref2 = point_distance.point2;
        double smallest_difference = Double.MAX_VALUE;
        CartesianPoint previous = null;
        CartesianPoint previous_previous = null;
        CartesianPoint centroid = null;
        CartesianPoint point = data.get(0);
        while (!point.equals(previous_previous)) {
            for (int i = 0; i < data.size(); i++) {
                point = data.get(i);
                if (!point.equals(centroid)) {
                    double point_ref1 = metric.distance(point, ref1);
                    double point_ref2 = metric.distance(point, ref2);
                    // The first term is zero when the point is equidistant, the second when it
                    // lies on the segment: with a separation of 4, distances 2 and 2 score 0,
                    // while 3 and 2 score 1 + 1 = 2.
                    double diff = Math.abs(point_ref1 - point_ref2) + (point_ref1 + point_ref2 - ref1_ref2_distance);
                    if (diff < smallest_difference) {
                        smallest_difference = diff;
                        centroid = point;
                    }
                }
            }
            previous_previous = previous;
            previous = point;
        }
        return centroid;
    }

    /**
     * Hops from a point to the point farthest from it, keeping the largest span seen, until the
     * start point repeats the one from two rounds before. Points at 0, 1 and 5 on a line: from 0
     * the farthest is 5 (span 5); from 5 nothing beats 5, so the start stays at 5 and the loop
     * stops, returning (0, 5, 5). Empty data throws on data.get(0).
     */
    public static PointDistance maxDistance(List<CartesianPoint> data, Metric<CartesianPoint> metric) {
        double greatest_span = Double.MIN_VALUE;
        CartesianPoint point1 = data.get(0);
        CartesianPoint previous = null;
        CartesianPoint previous_previous = null;
        CartesianPoint furthest1 = null;
        CartesianPoint furthest2 = null;
        while (!point1.equals(previous_previous)) {
            for (int i = 0; i < data.size(); i++) {
                CartesianPoint point2 = data.get(i);
                if (!point1.equals(point2)) {
                    double dist = metric.distance(point1, point2);
                    if (dist > greatest_span) {
                        greatest_span = dist;

                        furthest1 = point1;
                        furthest2 = point2;
                    }
                }
            }
            previous_previous = previous;
            previous = point1;
            point1 = furthest2;
        }
        return new PointDistance<>(furthest1, furthest2, greatest_span);
    }

    /**
     * Only "euc" is recognised; any other name throws, which main reports as a fatal error.
     */
    private static Metric<CartesianPoint> getMetric(String metricName) throws Exception {
        if (metricName.equals("euc")) {
            return new Euclidean<>();
        } else {
            throw new Exception("unrecognized metric name: " + metricName);
        }
    }

    /**
     * Appends ball_radii.length balls for each reference point, in reference order, each built
     * with index i into rps.
     */
    public static void addBallExclusions(
            List<CartesianPoint> dat,
            List<CartesianPoint> refs, RefPointSet<CartesianPoint> rps,
            List<ExclusionZone<CartesianPoint>> ezs, boolean balanced) {
        for (int i = 0; i < refs.size(); i++) {
            List<BallExclusion<CartesianPoint>> balls = new ArrayList<>();
            for (double radius : ball_radii) {
                balls.add(new BallExclusion<>(rps, i, radius));
            }
            if (balanced) {
                // Needs at least 1000 data points, or subList throws.
                balls.get(0).setWitnesses(dat.subList(0, 1000));
                double midRadius = balls.get(0).getRadius();
                // With 5 balls, 5/2 is 2 by integer division, so the radii become mid-0.6,
                // mid-0.3, mid, mid+0.3 and mid+0.6, centred on the radius ball 0 reports after
                // its witnesses are set.
                double thisRadius = midRadius - (balls.size() / 2) * RADIUS_INCREMENT;
                for (int ball = 0; ball < balls.size(); ball++) {
                    balls.get(ball).setRadius(thisRadius);
                    thisRadius += RADIUS_INCREMENT;
                }
            }
            ezs.addAll(balls);
        }
    }

    /**
     * Appends one sheet for each unordered pair i<j, so n refs give n(n-1)/2 sheets; fourPoint
     * picks the four-point kind, otherwise the three-point kind, and balanced sets witnesses from
     * the first 1000 data points.
     */
    public static void addSheetExclusions(
            List<CartesianPoint> dat, List<CartesianPoint> refs,
            RefPointSet<CartesianPoint> rps,
            List<ExclusionZone<CartesianPoint>> ezs,
            boolean balanced, boolean fourPoint) {
        for (
                int i = 0; i < refs.size() - 1; i++) {
            for (
                    int j = i + 1; j < refs.size(); j++) {
                SheetExclusion<CartesianPoint> se;
                if (fourPoint) {
                    se = new SheetExclusion4p<>(rps, i, j);
                } else {
                    se = new SheetExclusion3p<>(rps, i, j);
                }
                if (balanced) {
                    se.setWitnesses(dat.subList(0, 1000));
                }
                ezs.add(se);
            }
        }
    }

    /**
     * For each query, sorts the zones into those every match must be in and those none can be in,
     * then asks each slice for matches using those index lists, summing counts and timings into
     * one printed line.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void queryBitSetData(int dataSize,
                                List<CartesianPoint> queries, int dimensions,
                                Metric<CartesianPoint> metric, double threshold,
                                List<ExclusionZone<CartesianPoint>> ezs, RefPointSet<CartesianPoint> rps,
                                List<InstrumentedBlockSlice<CartesianPoint>> block_slices, int noOfRefPoints, int num_sheets, int num_balls, boolean print_results)
            throws InterruptedException, ExecutionException {
        int noOfResults = 0;
        long partitionsExcluded = 0;
        long cantbes = 0;
        long mustbes = 0;
        long exclusion_time = 0;
        long tstart = System.currentTimeMillis();

        LongAdder DIAGNOSTIC_BIT_TIME = new LongAdder();
        LongAdder DIAGNOSTIC_DISTANCE_CALCS = new LongAdder();
        LongAdder DIAGNOSTIC_FILTER_TIME = new LongAdder();

        for (
                CartesianPoint q : queries) {
            long exclusion_start = System.currentTimeMillis();
            List<CartesianPoint> res = new ArrayList<>();
            // These query-to-reference distances are what each zone's mustBeIn and mustBeOut tests
            // read below.
            double[] dists = rps.extDists(q, res, threshold);
            List<Integer> mustBeIn = new ArrayList<>();
            List<Integer> cantBeIn = new ArrayList<>();
            // find the ezs that every match must be in, and those that no match can be in
            for (int i = 0; i < ezs.size(); i++) {
                ExclusionZone<CartesianPoint> ez = ezs.get(i);
                // mustBeIn is tested first, so a zone never lands in both lists; the stored values
                // are indices into ezs.
                if (ez.mustBeIn(dists, threshold)) {
                    mustBeIn.add(i);
                } else if (ez.mustBeOut(dists, threshold)) {
                    cantBeIn.add(i);
                }
            }
            cantbes += cantBeIn.size();
            mustbes += mustBeIn.size();
            partitionsExcluded += (cantBeIn.size() + mustBeIn.size());
            // Covers only the zone classification, in milliseconds.
            exclusion_time += System.currentTimeMillis() - exclusion_start;

            for (InstrumentedBlockSlice<CartesianPoint> slice : block_slices) {
                try {
                    Future<List<CartesianPoint>> f = slice.querySlice(threshold, metric,
                            q, mustBeIn, cantBeIn, DIAGNOSTIC_BIT_TIME, DIAGNOSTIC_DISTANCE_CALCS, DIAGNOSTIC_FILTER_TIME);
                    // Each slice's future is awaited before the next slice is asked, so the slices
                    // serve one query one after another; a slice that throws is reported and adds
                    // nothing to noOfResults.
                    List<CartesianPoint> results = f.get();
                    noOfResults += results.size();
                } catch (Exception e) {
                    System.out.println("Exception in querySlice: " + e.getMessage());
                }
            }

        }
        // Columns follow the header printed by main; the distances-per-query figure uses integer
        // division and throws when there are no queries.
        if (print_results) {
            System.out.println(
                    Filename.getFileName() + "\t"
                            + metric.getMetricName() + "\t"
                            + dimensions + "\t"
                            + dataSize + "\t"
                            + queries.size() + "\t"
                            + "TR_BR:" + "\t"
                            + threshold + "\t"
                            + noOfRefPoints + "\t"
                            + (num_balls + num_sheets) + "\t"
                            + num_balls + "\t"
                            + num_sheets + "\t"
                            + "CME:" + "\t"
                            + cantbes + "\t"
                            + mustbes + "\t"
                            + partitionsExcluded + "\t"
                            + "EBFT:" + "\t"
                            + exclusion_time + "\t"
                            + DIAGNOSTIC_BIT_TIME + "\t"
                            + DIAGNOSTIC_FILTER_TIME + "\t"
                            + (System.currentTimeMillis() - tstart) + "\t"
                            + "D,D/Q,R:" + "\t"
                            + DIAGNOSTIC_DISTANCE_CALCS + "\t"
                            + (DIAGNOSTIC_DISTANCE_CALCS.longValue() / queries.size()) + "\t"
                            + noOfResults
            );
        }
    }
}
