/*
 * Parses dotted numeric versions into integer lists and orders them part by part, with missing
 * trailing parts counting as zero, so 1.4 equals 1.4.0.
 */
package com.tallania.update;

import java.util.Arrays;
import java.util.List;

/** A dotted version such as 1.4.2, compared number by number. */
public record Version(List<Integer> parts) implements Comparable<Version>
{
    public static Version parse(String value)
    {
        // At most nine digits per part keeps every part within int range; "", "1." and "v1" are
        // rejected.
        if (value == null || !value.matches("\\d{1,9}(\\.\\d{1,9})*")) throw new IllegalArgumentException("Invalid version: " + value);
        return new Version(Arrays.stream(value.split("\\.")).map(Integer::valueOf).toList());
    }

    @Override public int compareTo(Version other)
    {
        for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++)
        {
            // Example: for 1.4 against 1.4.2, at i = 2 a is 0 and b is 2, so the result is
            // negative.
            int a = i < parts.size() ? parts.get(i) : 0, b = i < other.parts.size() ? other.parts.get(i) : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }
}
