/*
 * Orders CommandInfo items by ascending version so CommandSet receives them oldest first; items
 * with equal versions compare as equal and are kept.
 */
package app.httpdns.gslb;

import java.util.Comparator;

/**
 * 指令有序（从旧到新），不去重
 */
public final class CommandInfoComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T a, T b)
    {
        Comparable first = ((CommandInfo)a).getVersion();
        Long second = ((CommandInfo)b).getVersion();

        return first == second?0:(first == null?-1:(second == null?1:first.compareTo(second)));
    }
}
