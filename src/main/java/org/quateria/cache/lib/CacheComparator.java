/*
 * Compares strings in natural lexicographic order, and is serializable so that sorted collections
 * holding it can be serialized too.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The Class CacheComparator.
 */
public class CacheComparator implements Serializable, Comparator<String> {
    private static final long serialVersionUID = -5547720960251952411L;

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(String o1, String o2) {
        // A null argument throws NullPointerException, and "a" sorts before "b".
        return o1.compareTo(o2);
    }

}
