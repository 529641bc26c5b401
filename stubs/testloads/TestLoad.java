// Stand-in for the outside metric-space library's TestLoad, which no registry serves: points drawn
// uniformly from the unit cube, from a fixed seed so that a run can be repeated.
package testloads;

import dataPoints.cartesian.CartesianPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestLoad {
    private final List<CartesianPoint> data;

    /**
     * The program always passes true for the two flags; this stand-in has no use for them.
     */
    public TestLoad(int dimensions, int size, boolean unused1, boolean unused2) {
        Random random = new Random(0);
        data = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            double[] point = new double[dimensions];
            for (int d = 0; d < dimensions; d++) {
                point[d] = random.nextDouble();
            }
            data.add(new CartesianPoint(point));
        }
    }

    /**
     * Takes n points out of the load, from its end so that no list is shifted.
     */
    public List<CartesianPoint> getQueries(int n) {
        List<CartesianPoint> taken = data.subList(data.size() - n, data.size());
        List<CartesianPoint> queries = new ArrayList<>(taken);
        taken.clear();
        return queries;
    }

    public List<CartesianPoint> getDataCopy() {
        return new ArrayList<>(data);
    }
}
