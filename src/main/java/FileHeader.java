/*
 * Parses and checks a little-endian header block. An 8-byte prefix holds the signature, the block
 * length and a checksum. The remaining blockLength-8 bytes must match computeCrc and are then read
 * as fields at fixed offsets, with skips between them. The loader reads the package-private fields
 * directly once read returns true.
 */
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class FileHeader {
  static final short MAGIC = 0x6273;
  static final int MIN_VERSION = 6;
  static final byte DEFAULT_FLAGS = -112; //0x90
  static final int DEFAULT_SIZE = 0x1c4;

  int skipA;
  boolean isLooped;
  int tableCount;
  int radius;
  boolean isStatic;
  int extraSize;
  int dataSize;
  int paletteSize;
  int tableSize;
  int extraLength;
  float initialYaw;
  float initialRoll;
  float initialPitch;
  float initialZoom;
  float currentYaw;
  float currentRoll;
  float currentPitch;
  int paletteCount;
  short signature = MAGIC;
  short blockLength;
  int checksum;
  byte version;
  int headerSkip;
  byte subType;
  float pivotX;
  float pivotY;
  int dimensions; // width&0xffff | height&0xffff<<16

  /**
   * Handles each byte bit by bit from its lowest bit: when the CRC's low bit differs from the data
   * bit, it shifts right and XORs 0xa001, otherwise it only shifts. The CRC starts at 0, so the
   * result always fits in 16 bits, and an empty array gives 0.
   */
  static final int computeCrc(byte data[]) {
    int crc = 0;

    for (int i = 0; i < data.length; i++) {
      byte value = data[i];
      for (int j = 0; ; ++j) {
        int lowBit = (crc & 1 ^ value & 1);
        crc = (lowBit != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1);
        // Masking with 127 clears the sign bits that the arithmetic shift of a negative byte would
        // bring in.
        value = (byte) ((value >> 1) & 127);
        if (j > 7)
          break;
      }
    }
    return crc;
  }

  boolean read(InputStream in) {
    LittleEndianInputStream sin = new LittleEndianInputStream(in);
    try {
      signature = sin.readShort(); // signature
      blockLength = sin.readShort(); // block size
      checksum = sin.readInt(); // checksum
    }
    catch (IOException e) {
      return false;
    }
    if (signature != MAGIC)
      return false;
    // The length is a signed short, so values above 32767 come in negative; both those and values
    // under 8 are rejected here before an array is sized from them.
    if (blockLength < 8)
      return false;

    byte buffer[] = new byte[blockLength - 8];
    try {
      sin.readFully(buffer);
    }
    catch (IOException e) {
      return false;
    }
    if (computeCrc(buffer) != checksum)
      return false;

    try {
      // The fields are read from the checked buffer, not from the stream, so they can never run
      // past the block.
      sin = new LittleEndianInputStream(new ByteArrayInputStream(buffer));
      version = sin.readByte();
      sin.skip(5);
      subType = sin.readByte();
      sin.skip(1);
      radius = sin.readInt();
      tableCount = sin.readInt();
      tableSize = sin.readInt();
      extraSize = sin.readInt();
      dataSize = sin.readInt();
      sin.skip(4);

      isStatic = sin.readByte() != 0;
      isLooped = sin.readByte() != 0;

      sin.skip(334);

      headerSkip = sin.readInt();

      skipA = sin.readInt();
      extraLength = sin.readInt();

      currentYaw = sin.readFloat();
      currentPitch = sin.readFloat();
      currentRoll = sin.readFloat();
      initialYaw = sin.readFloat();
      initialPitch = sin.readFloat();
      initialRoll = sin.readFloat();
      initialZoom = sin.readFloat();

      paletteCount = sin.readInt();
      paletteSize = sin.readInt();
      sin.skip(4);
      pivotX = sin.readFloat();
      pivotY = sin.readFloat();
      sin.skip(8);
      dimensions = sin.readInt();
    }
    catch (EOFException e) {
    }
    catch (IOException e) {
      return false;
    }

    // Versions above MIN_VERSION are rejected, and lower versions pass only when
    // isSupportedVersion allows them. Version 5 passes here, but loadImage still turns it away
    // with its own minimum check.
    if (version > MIN_VERSION || (version < MIN_VERSION && !isSupportedVersion())) {
      return false;
    }
    else {
      return true;
    }
  }

  protected boolean isSupportedVersion() {
    switch (version) {
      case 6:
      case 5:
        return true;
      default:
        return false;
    }
  }

  /**
   * The defaults apply to any field a short block leaves unread.
   */
  public FileHeader() {
    blockLength = DEFAULT_SIZE;
    version = MIN_VERSION;
    radius = 1;
    isStatic = true;
    initialZoom = 0.5F;
  }
}
