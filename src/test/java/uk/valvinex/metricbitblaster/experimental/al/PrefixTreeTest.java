/*
 * Checks PrefixTree against regular-expression matching for all 81 four-symbol queries over 1, 0
 * and X, where X matches either bit. Path 1001 is added at both index 0 and index 5, so a matching
 * query must return both items. checkTree() must print nothing.
 */
package uk.valvinex.metricbitblaster.experimental.al;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrefixTreeTest {
    @Test
    public void queryReturnsExactlyTheItemsWhosePathsMatch() throws Exception {
        String[] paths = {"1001", "1000", "1010", "0110", "1101", "1001"};
        PrefixTree<Integer> tree = new PrefixTree<>();
        for (int i = 0; i < paths.length; i++) {
            tree.add(i, paths[i]);
        }
        assertEquals("", MainRunnerFileInstrumentedTest.output(tree::checkTree));

        // every query of four symbols, X at forks and inside edge labels alike
        for (int code = 0; code < 81; code++) {
            StringBuilder query = new StringBuilder();
            // Takes the base-3 digits of code, lowest first, e.g. 5 gives digits 2,1,0,0, so
            // "X011".
            for (int c = code; query.length() < 4; c /= 3) {
                query.append("10X".charAt(c % 3));
            }
            List<Integer> expected = new ArrayList<>();
            for (int i = 0; i < paths.length; i++) {
                if (paths[i].matches(query.toString().replace('X', '.'))) {
                    expected.add(i);
                }
            }
            List<Integer> found = tree.query(query.toString());
            // A null result counts as no match.
            List<Integer> actual = found == null ? new ArrayList<>() : new ArrayList<>(found);
            actual.sort(null);
            assertEquals(query.toString(), expected, actual);
        }
        // A symbol other than 1, 0 or X must throw.
        assertThrows(Exception.class, () -> tree.query("2XXX"));
    }
}
