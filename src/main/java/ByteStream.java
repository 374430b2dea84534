/**
 * Wraps a byte array with a separate valid length and a read position starting at zero.
 */
public class ByteStream {
    public byte[] data;
    public int length;
    public int position;

    public ByteStream(final byte[] data, final int length) {
        this.data = data;
        this.length = length;
        this.position = 0;
    }
}
