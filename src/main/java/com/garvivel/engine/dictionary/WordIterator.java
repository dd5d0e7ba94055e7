/*
 * Splits a character sequence into maximal runs of letters and skips everything in between. The
 * constructor and every nextWord call move pos past non-letters, so pos always rests on a letter
 * or at the end. That lets hasNext simply compare pos with limit. For example, "a1, bc" gives "a",
 * then "bc".
 */
package com.garvivel.engine.dictionary;

import java.util.Iterator;

public final class WordIterator implements Iterator<String> {

    private final CharSequence text;
    private int pos;
    private int limit;

    public WordIterator(CharSequence text) {
        this.text = text;
        // The length is read once, so later changes to a mutable sequence are not seen.
        this.limit = text.length();
        skipNonLetters();
    }

    @Override
    public final boolean hasNext() {
        return pos < limit;
    }

    private void skipNonLetters() {
        while (pos < limit) {
            char c = text.charAt(pos);
            if (Character.isLetter(c)) {
                break;
            }
            ++pos;
        }
    }

    /**
     * If no words are left, this returns an empty string instead of throwing.
     */
    public final String nextWord() {
        final int anchor = pos;
        while (pos < limit) {
            char c = text.charAt(pos);
            if (!Character.isLetter(c)) {
                break;
            }
            ++pos;
        }

        String word = text.subSequence(anchor, pos).toString();
        skipNonLetters();
        return word;
    }

    @Override
    public final String next() {
        return nextWord();
    }

    @Override
    public final void remove() {
    }

}
