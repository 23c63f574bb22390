package org.ml.bp.misc;

// Record the current state of a successful wildcard match.
// used for backtracking when necessary;

class WildcardState {
    /**
     * fi and fj are the pattern and input positions at the *, fj2 the input index taken by the
     * char after it.
     */
    int fi;
    int fj;
    int fj2;
    StringBuffer fQmarks;
    String fMatchedChars;

    WildcardState(int i, int j, int j2, StringBuffer qmarks, String matchedChars) {
        fi = i;
        fj = j;
        fj2 = j2;
        fQmarks = new StringBuffer(qmarks);
        fMatchedChars = matchedChars;
    }
}
