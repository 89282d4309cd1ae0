/*
 * Turns a version string into a list of longs, so "v1.2.3-beta" becomes [1, 2, 3]. The string is
 * trimmed, one leading 'v' is dropped, and everything from the first '-' is cut. The rest is split
 * on '.' and each trimmed part is parsed by hand as a signed decimal long with overflow checks.
 * Any part that is empty, non-numeric or out of range becomes 0.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class VersionParser {
    public static final Set allowedHosts;

    static {
        allowedHosts = Collections.singleton("static.example");
    }

    public static ArrayList parseVersionNumbers(String input) {
        String trimmed = WhitespaceTrimmer.trim(
                input).toString();

        // Only a lowercase 'v' is removed, so in "V2" the first part keeps its 'V' and parses to
        // 0.
        String v = trimmed.startsWith("v") ? trimmed.substring(1)
                : trimmed;

        // Everything after the first hyphen is dropped, so "1.4-rc.2" becomes "1.4" before
        // splitting.
        String base = !v.contains("-") ? v
                : v.substring(0, v.indexOf("-"));

        // Split on '.' keeping empty parts
        String delimiter = ".";
        // With no dot the whole base is one part. Empty parts are kept, so "1..2" gives ["1", "",
        // "2"] and then [1, 0, 2].
        int dot = base.indexOf(delimiter, 0);
        List list;
        if (dot != -1) {
            ArrayList parts = new ArrayList(10);
            int start = 0;
            do {
                parts.add(base.subSequence(start, dot).toString());
                start = dot + delimiter.length();
                dot = base.indexOf(delimiter, start);
            } while (dot != -1);
            parts.add(base.subSequence(start, base.length()).toString());
            list = parts;
        } else {
            list = Collections.singletonList(base);
        }

        ArrayList<Long> result = new ArrayList<>(list.size());
        for (String part : (Iterable<String>) list) {
            String parsed = WhitespaceTrimmer.trim(part).toString();

            int len = parsed.length();

            Long value = null;

            if (len != 0) {
                char first = parsed.charAt(0);
                // cutoff is the most negative accumulator value allowed. It is -Long.MAX_VALUE by
                // default and becomes Long.MIN_VALUE once a '-' sign is seen.
                long cutoff = -Long.MAX_VALUE;
                int index = 0;
                boolean negative = false;
                boolean valid = true;

                // Only characters sorting below '0' are treated as a possible sign. A lone sign,
                // or any other character below '0', makes the part invalid, and all other
                // characters go to the digit loop.
                if (first < '0') {
                    if (len == 1) {
                        // single sign character -> invalid
                        valid = false;
                    } else if (first == '+') {
                        index = 1;
                    } else if (first == '-') {
                        negative = true;
                        index = 1;
                        cutoff = Long.MIN_VALUE;
                    } else {
                        valid = false;
                    }
                }

                if (valid) {
                    // Digits are accumulated as a negative number to cover Long.MIN_VALUE
                    long limit = -256204778801521550L;
                    long accumulator = 0;

                    for (int i = index; i < len; i++) {
                        // Character.digit also accepts non-ASCII decimal digits, so those parse as
                        // well.
                        int digit = Character.digit(parsed.charAt(i), 10);
                        if (digit < 0) {
                            valid = false;
                            break;
                        }

                        // limit starts as a sentinel. The first time the accumulator drops below
                        // it, limit is replaced by cutoff / 10, and being below that means another
                        // multiply by 10 would pass cutoff.
                        if (accumulator < limit) {
                            if (limit == -256204778801521550L) {
                                limit = cutoff / 10L;
                                if (accumulator < limit) {
                                    valid = false;
                                    break;
                                }
                            } else {
                                valid = false;
                                break;
                            }
                        }

                        accumulator *= 10L;
                        // Comparing with cutoff + digit before subtracting keeps the result from
                        // going past cutoff. For "9223372036854775808" the last step has accumulator =
                        // -9223372036854775800 against -9223372036854775799, so the part is
                        // rejected. With a leading '-', cutoff + 8 equals -9223372036854775800 and
                        // the result is Long.MIN_VALUE.
                        if (accumulator < cutoff + digit) {
                            valid = false;
                            break;
                        }

                        accumulator -= digit;
                    }

                    if (valid) {
                        // The accumulator is negated back for input with no sign or with '+'. For
                        // "-5" it already holds -5.
                        value = negative ? accumulator : -accumulator;
                    }
                }
            }

            // Malformed and overflowing parts both become 0, so "1.x.3" yields [1, 0, 3].
            long versionPart = value != null ? value : 0;
            result.add(versionPart);
        }
        return result;
    }
}
