/*
 * Marks the points whose distance to the reference point at index ref is below the radius; spread
 * is 1 because that distance shifts by at most t within t.
 */
package uk.valvinex.metricbitblaster.referenceImplementation;

/**
 * The points closer than radius to one reference point.
 */
public class BallExclusion<T> extends ExclusionZone<T> {
    private final int ref;

    public BallExclusion(RefPointSet<T> rps, int ref, double radius) {
        super(rps, radius, 1);
        this.ref = ref;
    }

    @Override
    protected double value(double[] dists) {
        return dists[ref];
    }

    public double getRadius() {
        return boundary;
    }

    public void setRadius(double radius) {
        boundary = radius;
    }
}
