/*
 * Holds position state over SparseTree nodes that can be rewound to the start node, plus an
 * emoji-sequence test.
 */
package app.core;

public final class TextCursor {
    public SparseTree start;
    public SparseTree current;
    public int index;
    public byte state;
    public int pendingVariation;
    public SparseTree marker;

    /**
     * True when field 6's offset is nonzero and the byte there is nonzero, or when
     * pendingVariation is 65039 (U+FE0F).
     */
    public final boolean matchesEmojiSequence() {
        TextBuffer buffer = current.keyMapper.getTextBuffer();
        int offset = buffer.fieldOffset(6);
        return (offset != 0 && buffer.bytes.get(offset + buffer.position) != 0)
                || pendingVariation == 65039; // emoji variation selector
    }

    /**
     * Rewinds to start with index 0 and state 1, leaving pendingVariation and marker unchanged.
     */
    public final void reset() {
        state = 1;
        current = start;
        index = 0;
    }
}
