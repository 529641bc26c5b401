// Stand-in for the outside metric-space library's CartesianPoint, which no registry serves: a point
// holding its coordinates.
package dataPoints.cartesian;

public class CartesianPoint {
    private final double[] point;

    public CartesianPoint(double[] point) {
        this.point = point;
    }

    public double[] getPoint() {
        return point;
    }
}
