/*
 * Pairs two points with the distance between them, in final public fields that callers read
 * directly.
 */
package uk.valvinex.metricbitblaster.util;

public class PointDistance<T> {
    public final T point1;
    public final T point2;
    public final double distance;

    public PointDistance(T point1, T point2, double distance) {
        this.point1 = point1;
        this.point2 = point2;
        this.distance = distance;
    }
}
