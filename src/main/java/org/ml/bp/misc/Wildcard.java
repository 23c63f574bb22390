/*
 * Matches a candidate string against a pattern in which one character stands for any run, another
 * for exactly one character, and an escape makes the next pattern character literal, then builds a
 * result from a substitute template. The main match walks pattern and candidate together, pushes a
 * WildcardState holding the text each run wildcard covered, and on a dead end pops the latest
 * state and retries that wildcard at the next occurrence further along. The shorter overloads fix
 * the wildcards to * and ? and return either the substitute or only whether it matched.
 */
package org.ml.bp.misc;

import java.util.Stack;

public class Wildcard {
    public static String match(String candidate, String pattern,
            String substitute, boolean caseSens, char wildCard, char wildOne,
            char quotedChar) {

        // Two nulls or two empty strings match; one null, a null substitute, or an empty pattern
        // against a non-empty candidate give null.
        if (candidate == null && pattern == null)
            return substitute;

        if (candidate == null || pattern == null || substitute == null)
            return null;

        if (candidate.length() == 0 && pattern.length() == 0)
            return substitute;

        if (pattern.length() == 0)
            return null;

        char[] cinput = candidate.toCharArray();
        char[] cpattern = pattern.toCharArray();

        Stack stk = new Stack();
        int i, j, k;
        char m;

        StringBuffer qmarks = new StringBuffer();

        i = 0;
        j = 0;

        // Stage 1
        while (i < cpattern.length) {
            m = cpattern[i]; // m = current pattern char
            boolean error = false;

            if (m == wildCard) {
                // special case if * is last char in pattern
                if (i == (cpattern.length - 1)) {
                    // A trailing * takes the rest of the candidate and leaves both indexes at
                    // their ends, so no backtracking follows.
                    stk.push(new WildcardState(0, 0, 0, qmarks, new String(
                            cinput, j, cinput.length - j)));
                    i = cpattern.length;
                    j = cinput.length;
                }
                else {
                    // When the char after * is ?, findNext returns j at once, so the * first tries
                    // an empty run.
                    int next = findNext(cinput, j, cpattern[i + 1], caseSens, wildOne);
                    if (next == -1) {
                        error = true;
                    }
                    else {
                        // Example: *.txt on readme.txt finds . at 6, records readme as the covered
                        // text and resumes at pattern 2, candidate 7.
                        stk.push(new WildcardState(i, j, next, qmarks,
                                new String(cinput, j, next - j)));

                        i += 2;
                        j = next + 1;
                        if (cpattern[i - 1] == wildOne)
                            qmarks.append(cinput[next]);
                    }
                }
            }
            else if (m == wildOne) {
                if (j < cinput.length) {
                    qmarks.append(cinput[j]);
                    ++i;
                    ++j;
                }
                else {
                    error = true;
                }
            }
            else {
                // found a char, look for a matching char
                if (m == quotedChar)
                    m = cpattern[++i];

                if (j < cinput.length && charMatch(m, cinput[j], caseSens)) {
                    ++i;
                    ++j;
                }
                else {
                    // no match found, set error
                    // flag to trigger backtrack
                    error = true;
                }
            }

            // backtrack
            while (error || (i == cpattern.length && j < cinput.length)) {

                // can't backtrack, no match possible
                if (stk.empty())
                    return null;

                // Stays true until a retry succeeds, so the loop keeps popping older states when
                // the latest * has no further occurrence.
                error = true;

                // The snapshot drops ? characters recorded after this * was matched.
                WildcardState wcs = (WildcardState) stk.pop();
                i = wcs.fi;
                j = wcs.fj;
                qmarks = wcs.fQmarks;

                char mnext = cpattern[i + 1];

                // look for the next occurence of the
                // char to the right of * in the pattern
                int next = findNext(cinput, wcs.fj2 + 1, mnext, caseSens, wildOne);

                // Searching from one past the last tried position lengthens the * run by at least
                // one per retry.
                if (next != -1) {
                    // Next char found. Save this info on the stack
                    // and proceed. No longer in error state
                    stk.push(new WildcardState(i, j, next, qmarks, new String(
                            cinput, j, next - j)));

                    i += 2;
                    j = next + 1;
                    if (cpattern[i - 1] == wildOne)
                        qmarks.append(cinput[next]);
                    error = false;
                }
                else {
                    // No other matching char could be found.
                    // Try another backtrack. In error state still.
                    continue;
                }
            }
        }

        // MATCHED!

        char mr;
        int nWildCards = 0;
        int nQuestionMarks = 0;
        StringBuffer sbuf = new StringBuffer();

        // Each ? in the template takes the next recorded ? character and each * the next star's
        // text, in pattern order; surplus wildcards add nothing. Example: readme.txt with *.t?t
        // and template *.? gives readme.x.
        char[] cout = substitute.toCharArray();

        // Substitute ?'s and *'s in output pattern
        for (k = 0; k < cout.length; ++k) {
            mr = cout[k];

            if (mr == wildOne) {
                if (nQuestionMarks < qmarks.length())
                    sbuf.append(qmarks.charAt(nQuestionMarks++));
            }
            else if (mr == wildCard) {
                if (nWildCards < stk.size())
                    sbuf.append(((WildcardState) stk.elementAt(nWildCards++)).fMatchedChars);
            }
            else {
                if (mr == quotedChar && k < cout.length - 1)
                    mr = cout[++k];

                sbuf.append(mr);
            }
        }

        return sbuf.toString();
    }

    /**
     * Case-insensitive mode compares both chars after lowering then raising them, so a and A both
     * become A.
     */
    private static final boolean charMatch(char one, char two, boolean caseSens) {
        return caseSens ? one == two
                : Character.toUpperCase(Character.toLowerCase(one)) == Character.toUpperCase(Character.toLowerCase(two));
    }

    public static String match(String candidate, String pattern, String substitute) {
        return match(
                candidate,
                pattern,
                substitute,
                false,      // default caseSens = false
                '*',
                '?',
                '\\');
    }
    
    /**
     * Backslash escapes here, so \* matches a literal star; the placeholder substitute only
     * signals success.
     */
    public static boolean match(String candidate, String pattern, boolean caseSens) {
        return match(
                candidate,
                pattern,
                "y",
                caseSens,
                '*',
                '?',
                '\\') != null;

    }

    /**
     * With the escape set to NUL, backslashes in paths match as ordinary characters.
     */
    public static boolean match(String candidate, String pattern) {
        return match(
                candidate,
                pattern,
                "y",
                false,      // default caseSens = false
                '*',
                '?',
                (char) 0x00) != null;  // turn off escape char

    }

    /**
     * Returns -1 when rstart is already past the end; the single-char wildcard accepts the first
     * index checked.
     */
    private static final int findNext(char[] cinput, int rstart, char m, boolean caseSens, char wildOne) {
        int r;
        boolean found = false;

        for (r = rstart; r < cinput.length; r++) {
            // Char found
            if (m == wildOne || charMatch(cinput[r], m, caseSens)) {
                found = true;
                break;
            }
        }

        return found ? r : -1;

    }


}
