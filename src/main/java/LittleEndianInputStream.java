/*
 * Wraps a stream and reads bytes, shorts, ints and floats least-significant byte first. A float is
 * read as the bits of a little-endian int. Every reader throws EOFException when the stream ends
 * before enough bytes have arrived.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends FilterInputStream {

  public final byte readByte() throws IOException {
    int c = in.read();
    if (c < 0)
      throw new java.io.EOFException();
    return (byte) c;
  }

  public final float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  public final void readFully(byte data[]) throws IOException {
    int pos = 0;
    InputStream in = this.in;

    while (pos < data.length) {
      int nRead = in.read(data, pos, data.length - pos);
      if (nRead < 0)
        throw new java.io.EOFException();
      pos += nRead;
    }
  }

  public final int readInt() throws IOException {
    InputStream in = this.in;

    int b1 = in.read();
    int b2 = in.read();
    int b3 = in.read();
    int b4 = in.read();

    // A read past the end returns -1, which makes the OR of the bytes negative.
    if ((b1 | b2 | b3 | b4) < 0)
      throw new java.io.EOFException();

    // For example the bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
    return (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
  }

  public final short readShort() throws IOException {
    InputStream in = this.in;

    int b1 = in.read();
    int b2 = in.read();

    if ((b1 | b2) < 0)
      throw new java.io.EOFException();

    return (short) ((b1) + (b2 << 8));
  }

  public LittleEndianInputStream(InputStream in) {
    super(in);
  }

}
