public final class ByteReader {

    public byte[] data;
    public int pos;
    public int entry;

    /**
     * entry is the resource id the bytes came from; pos, the read cursor, starts at zero.
     */
    public ByteReader(byte[] data, int entry) {
        this.data = data;
        this.entry = entry;
        pos = 0;
    }
}
