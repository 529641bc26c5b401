// Stand-in for the outside metric-space library's Euclidean metric, which no registry serves.
package dataPoints.cartesian;

import coreConcepts.Metric;

public class Euclidean<T extends CartesianPoint> implements Metric<T> {
    @Override
    public double distance(T x, T y) {
        double[] a = x.getPoint();
        double[] b = y.getPoint();
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            double diff = a[i] - b[i];
            sum += diff * diff;
        }
        return Math.sqrt(sum);
    }

    @Override
    public String getMetricName() {
        return "euc";
    }
}
