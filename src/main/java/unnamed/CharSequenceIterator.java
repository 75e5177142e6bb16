/*
 * Walks a CharSequence one char at a time under the java.text.CharacterIterator contract, over the
 * range from zero to a caller-given end. The position field is the only mutable state. first,
 * last, next, previous and setIndex move it, and current reads the char there. Every method that
 * lands position on end returns 65535, which is CharacterIterator.DONE.
 */
package unnamed;

import java.text.CharacterIterator;

public final class CharSequenceIterator implements CharacterIterator {
    public final int begin;
    public final int end;
    public int position;
    public final CharSequence text;

    /**
     * The end comes from the caller, not from the text's length, so it must not exceed
     * text.length() or charAt will throw; begin is always zero.
     */
    public CharSequenceIterator(int lengthAdjust, CharSequence toAdjust) {
        this.text = toAdjust;
        this.begin = 0;
        this.end = lengthAdjust;
        this.position = 0;
    }

    @Override
    public final char first() {
        this.position = this.begin;
        return current();
    }

    @Override
    public final char last() {
        int begin = this.begin;
        int end = this.end;
        if (begin == end) {
            this.position = end;
            return 65535;
        }
        int lastIndex = end - 1;
        this.position = lastIndex;
        return this.text.charAt(lastIndex);
    }

    @Override
    public final char current() {
        int index = this.position;
        return index == this.end ? 65535 : this.text.charAt(index);
    }

    @Override
    public final char next() {
        int nextIndex = this.position + 1;
        this.position = nextIndex;
        int end = this.end;
        // Stepping past the last char clamps position to end, so a following previous() returns
        // that last char again.
        if (nextIndex >= end) {
            this.position = end;
            return 65535;
        }
        return this.text.charAt(nextIndex);
    }

    @Override
    public final char previous() {
        int index = this.position;
        // At begin the position is left unchanged and DONE is returned, so repeated calls never go
        // below zero.
        if (index <= this.begin) {
            return 65535;
        }
        int previousIndex = index - 1;
        this.position = previousIndex;
        return this.text.charAt(previousIndex);
    }

    @Override
    public final char setIndex(int index) {
        // End itself is a legal index: with end 5, setIndex(5) succeeds and returns 65535, while
        // setIndex(6) or setIndex(-1) throws.
        if (this.end < index || this.begin > index) {
            throw new IllegalArgumentException("invalid position");
        }
        this.position = index;
        return current();
    }

    @Override
    public final int getBeginIndex() {
        return this.begin;
    }

    @Override
    public final int getEndIndex() {
        return this.end;
    }

    @Override
    public final int getIndex() {
        return this.position;
    }

    @Override
    public final Object clone() {
        try {
            // CharacterIterator extends Cloneable, so super.clone copies the fields shallowly: the
            // copy shares text but moves its own position.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
