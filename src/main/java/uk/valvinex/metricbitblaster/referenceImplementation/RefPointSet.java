package uk.valvinex.metricbitblaster.referenceImplementation;

import coreConcepts.Metric;

import java.util.List;

public class RefPointSet<T> {
    private final List<T> refs;
    private final Metric<T> metric;

    public RefPointSet(List<T> refs, Metric<T> metric) {
        this.refs = refs;
        this.metric = metric;
    }

    /**
     * The distances from p to every reference point, in order.
     */
    public double[] extDists(T p) {
        // Index i matches refs index i, which zones use as ref, ref1 and ref2.
        double[] dists = new double[refs.size()];
        for (int i = 0; i < dists.length; i++) {
            dists[i] = metric.distance(p, refs.get(i));
        }
        return dists;
    }

    /**
     * As extDists(q), and adds to res each reference point within threshold of q.
     */
    public double[] extDists(T q, List<T> res, double threshold) {
        double[] dists = extDists(q);
        for (int i = 0; i < dists.length; i++) {
            // Inclusive, as in the query filter, so a reference point at exactly threshold is
            // added.
            if (dists[i] <= threshold) {
                res.add(refs.get(i));
            }
        }
        return dists;
    }

    public double distanceBetween(int ref1, int ref2) {
        return metric.distance(refs.get(ref1), refs.get(ref2));
    }
}
