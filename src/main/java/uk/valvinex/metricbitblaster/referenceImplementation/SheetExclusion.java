package uk.valvinex.metricbitblaster.referenceImplementation;

/**
 * The points on one side of a sheet between two reference points: those whose position is below
 * the offset, which is 0 until witnesses are set.
 */
public abstract class SheetExclusion<T> extends ExclusionZone<T> {
    protected final int ref1;
    protected final int ref2;

    protected SheetExclusion(RefPointSet<T> rps, int ref1, int ref2, double spread) {
        // Until setWitnesses is called, a point is in only when its position is negative.
        super(rps, 0, spread);
        this.ref1 = ref1;
        this.ref2 = ref2;
    }
}
