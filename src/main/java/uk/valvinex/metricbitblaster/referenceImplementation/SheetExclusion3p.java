package uk.valvinex.metricbitblaster.referenceImplementation;

/**
 * Position is d(p, ref1) - d(p, ref2), which moves by at most 2t within t of a point.
 */
public class SheetExclusion3p<T> extends SheetExclusion<T> {
    public SheetExclusion3p(RefPointSet<T> rps, int ref1, int ref2) {
        super(rps, ref1, ref2, 2);
    }

    @Override
    protected double value(double[] dists) {
        // Negative when the point is closer to ref1, so boundary 0 is the equidistant sheet.
        return dists[ref1] - dists[ref2];
    }
}
