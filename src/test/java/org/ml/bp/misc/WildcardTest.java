/*
 * Checks Wildcard.match: the two-argument form matches regardless of case and retries '*' at later
 * positions. The form with true is case-sensitive and treats a backslash as an escape. The
 * three-string form fills each '*' and '?' of the target with what it matched, or gives null on no
 * match.
 */
package org.ml.bp.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WildcardTest {
    @Test
    void matchesWithBacktracking() {
        assertTrue(Wildcard.match("abcbd", "a*bd"));
        assertTrue(Wildcard.match("ABCBD", "a?c*"));
        assertFalse(Wildcard.match("abcbe", "a*bd"));
        assertFalse(Wildcard.match("abcbdx", "a*bd"));
    }

    @Test
    void caseSensitiveFormHonoursEscape() {
        assertFalse(Wildcard.match("ABC", "abc", true));
        assertTrue(Wildcard.match("a*c", "a\\*c", true));
        assertFalse(Wildcard.match("abc", "a\\*c", true));
    }

    @Test
    void substitutesMatchedParts() {
        assertEquals("notes.v1.bak", Wildcard.match("notes.v1.txt", "*.txt", "*.bak"));
        // In "a1b", '?' takes "1" and '*' takes "b", and the target "*-?" receives them by kind,
        // giving "b-1".
        assertEquals("b-1", Wildcard.match("a1b", "a?*", "*-?"));
        assertNull(Wildcard.match("notes.doc", "*.txt", "*.bak"));
    }
}
