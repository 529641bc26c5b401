// Stand-in for the outside metric-space library's CartesianThresholds, which no registry serves.
package testloads;

public class CartesianThresholds {
    /**
     * The radius at which two uniform random points of [0,1]^dimensions lie within it of each other
     * with probability resultsPerMillion / 1,000,000, found by bisection on (0, 1].
     */
    public static double getThreshold(String metricName, int dimensions, int resultsPerMillion) {
        if (!metricName.equals("euc")) {
            throw new IllegalArgumentException("no thresholds for metric " + metricName);
        }
        double target = resultsPerMillion / 1_000_000.0;
        double low = 0;
        double high = 1;
        for (int i = 0; i < 100; i++) {
            double mid = (low + high) / 2;
            if (probabilityWithin(mid, dimensions) < target) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) / 2;
    }

    // For r <= 1: sum over k of (-1)^k C(d,k) pi^((d-k)/2) r^(d+k) / Gamma(1 + (d+k)/2), where
    // pi^((d-k)/2) / Gamma(1 + (d+k)/2) is the volume of the unit (d+k)-ball divided by pi^k.
    private static double probabilityWithin(double r, int d) {
        double[] ballVolume = new double[2 * d + 1];
        ballVolume[0] = 1;
        ballVolume[1] = 2;
        for (int n = 2; n <= 2 * d; n++) {
            ballVolume[n] = ballVolume[n - 2] * 2 * Math.PI / n;
        }
        double probability = 0;
        double choose = 1;
        for (int k = 0; k <= d; k++) {
            probability += (k % 2 == 0 ? 1 : -1) * choose * ballVolume[d + k] * Math.pow(r, d + k) / Math.pow(Math.PI, k);
            choose = choose * (d - k) / (k + 1);
        }
        return probability;
    }
}
