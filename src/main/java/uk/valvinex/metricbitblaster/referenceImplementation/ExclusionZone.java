package uk.valvinex.metricbitblaster.referenceImplementation;

import java.util.Arrays;
import java.util.List;

/**
 * A zone is the points whose value, computed from their distances to the reference points, lies
 * below a boundary. The value of a point within t of a query differs from the query's by at most
 * spread * t.
 */
public abstract class ExclusionZone<T> {
    protected final RefPointSet<T> rps;
    protected double boundary;
    private final double spread;

    protected ExclusionZone(RefPointSet<T> rps, double boundary, double spread) {
        this.rps = rps;
        this.boundary = boundary;
        this.spread = spread;
    }

    protected abstract double value(double[] dists);

    public boolean isIn(double[] dists) {
        // A point exactly on the boundary is out.
        return value(dists) < boundary;
    }

    /**
     * Every point within t of the query is in the zone.
     */
    public boolean mustBeIn(double[] dists, double t) {
        // For example, boundary 5, spread 2 and t 1 make this true only below 3, and mustBeOut
        // true only from 7.
        return value(dists) < boundary - spread * t;
    }

    /**
     * Every point within t of the query is out of the zone.
     */
    public boolean mustBeOut(double[] dists, double t) {
        return value(dists) >= boundary + spread * t;
    }

    /**
     * Sets the boundary to the median of the witnesses' values, so that half of them are in.
     */
    public void setWitnesses(List<T> witnesses) {
        double[] values = new double[witnesses.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(rps.extDists(witnesses.get(i)));
        }
        Arrays.sort(values);
        // With an even count this takes the upper of the two middle values, index 2 of 4. An empty
        // list throws.
        boundary = values[values.length / 2];
    }
}
