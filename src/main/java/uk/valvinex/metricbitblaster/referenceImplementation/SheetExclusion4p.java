package uk.valvinex.metricbitblaster.referenceImplementation;

/**
 * Position is the point's projection on the line from ref1 to ref2, which moves by at most t
 * within t of a point.
 */
public class SheetExclusion4p<T> extends SheetExclusion<T> {
    private final double refDistance;

    public SheetExclusion4p(RefPointSet<T> rps, int ref1, int ref2) {
        super(rps, ref1, ref2, 1);
        // ref1 and ref2 must be at a nonzero distance, since value divides by it. For example,
        // with refs at 0 and 4 on a line, a point at 1 gives (1 - 9) / 8 = -1, one unit from the
        // midpoint on ref1's side.
        this.refDistance = rps.distanceBetween(ref1, ref2);
    }

    @Override
    protected double value(double[] dists) {
        return (dists[ref1] * dists[ref1] - dists[ref2] * dists[ref2]) / (2 * refDistance);
    }
}
