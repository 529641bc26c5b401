// Stand-in for the outside metric-space library's Metric, which no registry serves: only the
// members this program calls.
package coreConcepts;

public interface Metric<T> {
    double distance(T x, T y);

    String getMetricName();
}
