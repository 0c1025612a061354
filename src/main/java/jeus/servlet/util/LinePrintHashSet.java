package jeus.servlet.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A {@link HashSet} whose {@link #toString()} puts each element on its own line (for reports of thread states
 * and the like).
 *
 * @param <E> element type
 */
public class LinePrintHashSet<E> extends HashSet<E> {

    private static final long serialVersionUID = 1L;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    public LinePrintHashSet() {
        super();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            E e = it.next();
            // A set holding itself prints a marker instead of recursing forever. The order is the
            // HashSet iteration order.
            sb.append(e == this ? "(this Collection)" : String.valueOf(e));
            // There is no trailing separator, and an empty set gives "".
            if (it.hasNext()) {
                sb.append(LINE_SEPARATOR);
            }
        }
        return sb.toString();
    }
}
