/*
 * Colours console text for the syntax editor by marking tokens line by line. Text up to a " out"
 * or " err" marker keeps style 6, the three marker letters get style 7 or 8, and the rest of the
 * line up to a newline gets style 1 or 2. markTokensImpl walks the segment as a small state
 * machine and returns 0 as its end state. getDefaultStyle sets the colours of exactly these five
 * style slots.
 */
package be.belvino.editor;

import be.belvino.util.swing.syntax.SyntaxStyle;
import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;

import java.awt.Color;

import javax.swing.text.Segment;

class ConsoleTokenMarker extends TokenMarker {

    /** need this to return other colors. */
    public SyntaxStyle[] getDefaultStyle() {
        SyntaxStyle[] v = super.getDefaultStyle();
        // Slot 6 colours the prefix dark blue, slots 7 and 1 make the out marker and its text
        // black, and slots 8 and 2 make the err marker and its text dark red; the marker slots 7
        // and 8 set both boolean flags, and the text slots set neither.
        v[6] = new SyntaxStyle(new Color(0, 0, 192), true, false);
        v[7] = new SyntaxStyle(new Color(0, 0, 0), true, true);
        v[1] = new SyntaxStyle(new Color(0, 0, 0), false, false);
        v[8] = new SyntaxStyle(new Color(192, 0, 0), true, true);
        v[2] = new SyntaxStyle(new Color(192, 0, 0), false, false);
        return (v);
    }

    protected byte markTokensImpl(byte state, Segment seg, int lineIndex) {
        char[] array = seg.array;
        int offset = seg.offset;
        int lastOffset = offset;
        // length is the end index of the segment, not a count.
        int length = seg.count + offset;
        int i = offset;
        byte tmpstate = state;
        for (; i < length; i++) {
            char c = array[i];
            switch (tmpstate) {
                case 0:
                    // null state
                    addToken(i - lastOffset, tmpstate);
                    lastOffset = i;
                    tmpstate = 6;
                    break;
                case 1:
                case 2:
                    // rest of an out/err line, up to the line end
                    switch (c) {
                        case '\n':
                            // A newline ends the out or err text, and scanning returns to state 6
                            // for whatever follows it.
                            addToken(i - lastOffset, tmpstate);
                            lastOffset = i;
                            tmpstate = 6;
                            break;
                    }
                    break;
                case 6:
                    switch (c) {
                        case ' ':
                            // keep looking for "out" or "err"
                            if (i < length - 4) {
                                if (array[i + 1] == 'o'
                                        && array[i + 2] == 'u'
                                        && array[i + 3] == 't') {
                                    // For "12 out x", the space at index 2 moves i to 3, emits "12
                                    // " in style 6 and "out" in style 7, and sets i and lastOffset
                                    // to 6; the final token " x" then gets style 1.
                                    i++;
                                    addToken(i - lastOffset, tmpstate);
                                    addToken(3, (byte) 7);
                                    i += 3;
                                    lastOffset = i;
                                    tmpstate = 1;
                                } else if (array[i + 1] == 'e'
                                        && array[i + 2] == 'r'
                                        && array[i + 3] == 'r') {
                                    i++;
                                    addToken(i - lastOffset, tmpstate);
                                    addToken(3, (byte) 8);
                                    i += 3;
                                    lastOffset = i;
                                    tmpstate = 2;
                                }
                            }
                            break;
                    }
                    break;
                default:
                    // Only states 0, 1, 2 and 6 are handled; any other incoming state throws
                    // InternalError.
                    throw new InternalError("Invalid state: " + tmpstate);
            }
        }
        // Whatever remains after the last token is emitted in the current state.
        addToken(length - lastOffset, tmpstate);
        return 0;
    }
}
