public final class ByteReader {

    public byte[] buffer;
    public int offset;
    public int position;

    /**
     * Reading starts at the given position; offset always starts at zero.
     */
    public ByteReader(byte[] buffer, int position) {
        this.buffer = buffer;
        this.position = position;
        offset = 0;
    }
}
