/*
 * Encoding token that appends a fixed-width bit value to a BitSequence and prints that value as
 * zero-padded binary.
 */
package unnamed;

public final class ShortBitField extends EncodingToken {
    public final short value;
    public final short width;

    public ShortBitField(EncodingToken encodingToken, int i, int i2) {
        super(encodingToken);
        this.value = (short) i;
        this.width = (short) i2;
    }

    @Override
    public final void appendTo(BitSequence bitSequence, byte[] bArr) {
        bitSequence.appendBits(this.value, this.width);
    }

    @Override
    public final String toString() {
        int i = this.value;
        short s = this.width;
        // The value is masked to width bits, and a 1 is set just above them so that leading zeros
        // survive. substring(1) then drops that extra 1. For example, value 5 and width 4 give
        // 10101, which prints as <0101>.
        return '<' + Integer.toBinaryString((i & ((1 << s) - 1)) | (1 << s)).substring(1) + '>';
    }
}
