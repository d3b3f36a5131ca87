/**
 * A table-driven 64-bit block transform. A static initializer unpacks constant arrays once into
 * permutation, expansion and substitution lookup tables that every instance shares. The
 * constructor expands a 64-bit key into 16 per-instance round subkeys. cryptBlocks then sends each
 * 8-byte block through an initial permutation, 16 Feistel rounds that apply the subkeys from last
 * to first, and a final permutation, writing the result back over the input bytes.
 */
public class DesCipher {
  /**
   * One 48-bit subkey per round, split into its low 32 bits in [0] and its upper 16 bits in [1].
   */
  protected int subkeys[][] = new int[16][2];

  /**
   * Left-rotation amount for each round, unpacked from two-bit fields, so each entry is 0 to 3.
   */
  protected static int rotations[] = new int[16];

  /**
   * Entry i names the source bit that becomes output bit i of permutePc1; pc2Table does the same
   * for permutePc2.
   */
  protected static int pc1Table[] = new int[56];

  protected static int pc2Table[] = new int[48];

  protected static int sboxTables[][] = new int[8][64];

  /**
   * For each of the four bytes of a 32-bit half and each byte value, this holds that byte's share
   * of the 48 expanded bits as two ints. OR-ing the four lookups gives the expansion of the whole
   * half.
   */
  protected static int spTables[][][] = new int[4][256][2];

  /**
   * For each of the eight byte positions and each byte value, this holds that byte's share of the
   * two permuted 32-bit halves. OR-ing the eight lookups gives the full permutation;
   * finalPermTables works the same way.
   */
  protected static int initialPermTables[][][] = new int[8][256][2];

  protected static int finalPermTables[][][] = new int[8][256][2];

  /**
   * Rotates two 28-bit halves, bits 0-27 and bits 28-55, left by one place per step. The first
   * mask keeps the bits that move up inside their half, and the second picks bits 27 and 55, which
   * a right shift of 27 carries around to bits 0 and 28.
   */
  protected long rotateLeft(int shift, long data) {
    for (int i = 0; i < shift; i++) {
      data = ( (data & 0x7ffffff7ffffffL) << 1) | ( (data & 0x80000008000000L) >> 27);
    }
    return data;
  }

  /**
   * Output bit i is input bit pc1Table[i], for 56 output bits.
   */
  protected long permutePc1(long data) {
    long permuted = 0;
    int i = 0;
    do {
      permuted |= ( 1L & (data >> pc1Table[i])) << i;
    }
    while (++i < 56);
    return permuted;
  }

  protected long permutePc2(long data) {
    long permuted = 0;
    int i = 0;
    do {
      permuted |= ( 1L & (data >> pc2Table[i])) << i;
    }
    while (++i < 48);
    return permuted;
  }

  /**
   * Generates subkeys for all rounds.
   */
  public void generateSubkeys(long key) {
    // Each round rotates the result of the round before, so the shifts add up across the 16
    // subkeys.
    key = permutePc1(key);

    int round = 0;
    do {
      key = rotateLeft(rotations[round], key);
      long permutedKey = permutePc2(key);

      subkeys[round][0] = (int) permutedKey & 0xffffffff;
      subkeys[round][1] = (int) (permutedKey >>> 32);
    }
    while (++round < 16);
  }

  /**
   * Transforms each 8-byte block of data in place.
   */
  public void cryptBlocks(byte[] data) {
    // Works in place, 8 bytes per step, with each byte indexing the lookup table for its position.
    for (int
         offset = 0; offset < data.length; offset += 8) {
      // perform initial permutation
      int
          firstHalf = initialPermTables[0] [data[offset + 0] & 0xff] [0] |
          initialPermTables[1] [data[offset + 1] & 0xff] [0] |
          initialPermTables[2] [data[offset + 2] & 0xff] [0] |
          initialPermTables[3] [data[offset + 3] & 0xff] [0] |
          initialPermTables[4] [data[offset + 4] & 0xff] [0] |
          initialPermTables[5] [data[offset + 5] & 0xff] [0] |
          initialPermTables[6] [data[offset + 6] & 0xff] [0] |
          initialPermTables[7] [data[offset + 7] & 0xff] [0];

      int
          secondHalf = initialPermTables[0] [data[offset + 0] & 0xff] [1] |
          initialPermTables[1] [data[offset + 1] & 0xff] [1] |
          initialPermTables[2] [data[offset + 2] & 0xff] [1] |
          initialPermTables[3] [data[offset + 3] & 0xff] [1] |
          initialPermTables[4] [data[offset + 4] & 0xff] [1] |
          initialPermTables[5] [data[offset + 5] & 0xff] [1] |
          initialPermTables[6] [data[offset + 6] & 0xff] [1] |
          initialPermTables[7] [data[offset + 7] & 0xff] [1];

      // 16 rounds, subkeys taken from the last to the first
      int round = 15;
      do {

        // Expands the 32-bit half to 48 bits, with the low 32 bits here and the upper 16 in
        // spTable2, then XORs in the matching subkey halves.
        int spTable =
            spTables[0] [secondHalf & 0xff] [0] |
            spTables[1] [secondHalf >>> 8 & 0xff] [0] |
            spTables[2] [secondHalf >>> 16 & 0xff] [0] |
            spTables[3] [secondHalf >>> 24 & 0xff] [0];

        spTable ^= subkeys[round] [0];
        int secondHalfPrev = secondHalf;

        int spTable2 =
            spTables[0] [secondHalf & 0xff] [1] |
            spTables[1] [secondHalf >>> 8 & 0xff] [1] |
            spTables[2] [secondHalf >>> 16 & 0xff] [1] |
            spTables[3] [secondHalf >>> 24 & 0xff] [1];
        spTable2 ^= subkeys[round] [1];

        // The 48 bits form eight 6-bit groups: groups 0-4 are bits 0-29 of spTable, group 5 joins
        // the top 2 bits of spTable with the low 4 bits of spTable2, and groups 6-7 are bits 4-15
        // of spTable2. The substitution tables already include the output permutation, so OR-ing
        // the eight lookups gives the round output.
        secondHalf = firstHalf ^
            (sboxTables[7] [spTable2 >>> 10 & 0x3f] |
            sboxTables[6] [spTable2 >>> 4 & 0x3f] |
            sboxTables[5] [ (spTable2 << 2 & 0x3c) | (spTable >>> 30 & 0x3)] |
            sboxTables[4] [spTable >>> 24 & 0x3f] |
            sboxTables[3] [spTable >>> 18 & 0x3f] |
            sboxTables[2] [spTable >>> 12 & 0x3f] |
            sboxTables[1] [spTable >>> 6 & 0x3f] |
            sboxTables[0] [spTable & 0x3f]);

        // The usual Feistel swap: the previous right half becomes the new left half.
        firstHalf = secondHalfPrev;
      }
      while (--round >= 0);

      // The final tables take secondHalf at byte positions 0-3 and firstHalf at positions 4-7,
      // which reverses the swap made by the last round.
      int firstHalfBeforeExchange =

          finalPermTables[0] [secondHalf & 0xff] [0] |
          finalPermTables[1] [secondHalf >>> 8 & 0xff] [0] |
          finalPermTables[2] [secondHalf >>> 16 & 0xff] [0] |
          finalPermTables[3] [secondHalf >>> 24 & 0xff] [0] |
          finalPermTables[4] [firstHalf & 0xff] [0] |
          finalPermTables[5] [firstHalf >>> 8 & 0xff] [0] |
          finalPermTables[6] [firstHalf >>> 16 & 0xff] [0] |
          finalPermTables[7] [firstHalf >>> 24 & 0xff] [0];

      int secondHalfBeforeExchange =
          finalPermTables[0] [secondHalf & 0xff] [1] |
          finalPermTables[1] [secondHalf >>> 8 & 0xff] [1] |
          finalPermTables[2] [secondHalf >>> 16 & 0xff] [1] |
          finalPermTables[3] [secondHalf >>> 24 & 0xff] [1] |
          finalPermTables[4] [firstHalf & 0xff] [1] |
          finalPermTables[5] [firstHalf >>> 8 & 0xff] [1] |
          finalPermTables[6] [firstHalf >>> 16 & 0xff] [1] |
          finalPermTables[7] [firstHalf >>> 24 & 0xff] [1];

      // Writes each half back least-significant byte first.
      data[offset + 0] = (byte) (firstHalfBeforeExchange & 0xff);
      data[offset + 1] = (byte) (firstHalfBeforeExchange >>> 8 & 0xff);
      data[offset + 2] = (byte) (firstHalfBeforeExchange >>> 16 & 0xff);
      data[offset + 3] = (byte) (firstHalfBeforeExchange >>> 24 & 0xff);
      data[offset + 4] = (byte) (secondHalfBeforeExchange & 0xff);
      data[offset + 5] = (byte) (secondHalfBeforeExchange >>> 8 & 0xff);
      data[offset + 6] = (byte) (secondHalfBeforeExchange >>> 16 & 0xff);
      data[offset + 7] = (byte) (secondHalfBeforeExchange >>> 24 & 0xff);
    }
  }

  public DesCipher(long key) {
    generateSubkeys(key);
  }

  //data is fully static can construct once
  static {
    // Each packed int holds four 8-bit entries, highest byte first; for example entry 5 comes from
    // int 1 shifted right by 16.
    int initialPermutationMatrix[] = new int[64];
    {
      int initialPermutation[] = {
          959523105, 420546817, 993209123, 454232835, 1026895141, 487918853, 1060581159, 521604871,
          942680096, 403703808, 976366114, 437389826, 1010052132, 471075844, 1043738150, 504761862
      };
      int i = 0;
      do {
        initialPermutationMatrix[i] =
            initialPermutation[i / 4] >>> (8 * (3 - (i % 4))) & 0xff;
      }
      while (++i < initialPermutationMatrix.length);
    }

    // Each packed int holds six 5-bit entries in its low 30 bits; for example entry 7 comes from
    // int 1 shifted right by 20, giving 8 ints for 48 entries.
    int eSelectMatrix[] = new int[48];
    {
      int eSelect[] = {
          1040222308, 105027816, 243575148, 382122480, 520669812, 659217144, 797764476,
          936311776};

      int i = 0;
      do {
        eSelectMatrix[i] = eSelect[i / 6] >>> (5 * (5 - (i % 6))) & 0x1f;
      }
      while (++i < eSelectMatrix.length);
    }

    {
      int pc1Permutation[] = {
          942680096, 403703808, 959523105, 420546817, 976366114, 437389826, 993209123,
          1043738150, 504761862, 1026895141, 487918853, 1010052132, 471075844, 454232835
      };

      int i = 0;
      do {
        pc1Table[i] = pc1Permutation[i / 4] >>> (8 * (3 - (i % 4))) & 0xff;
      }
      while (++i < pc1Table.length);
    }

    {
      int pc2Select[] = {
          219154967, 262683, 235213833, 370281219, 419892998, 437455873, 674438692, 775298343,
          841752623, 724575799, 557067561, 824384543
      };

      int i = 0;
      do {
        pc2Table[i] = pc2Select[i / 4] >>> (8 * (3 - (i % 4))) & 0xff;
      }
      while (++i < pc2Table.length);
    }

    int pPermutationMatrix[] = new int[32];
    {
      int pPermutation[] = {
          252056340, 470489872, 923161, 68230665, 17241869, 521798152, 302783749, 352977688
      };

      int i = 0;
      do {
        pPermutationMatrix[i] = pPermutation[i / 4] >>> (8 * (3 - (i % 4))) & 0xff;
      }
      while (++i < pPermutationMatrix.length);
    }

    int finalPermutationMatrix[] = new int[64];
    {
      int finalPermutation[] = {
          654782223, 924270367, 637939214, 907427358, 621096205, 890584349, 604253196, 873741340,
          587410187, 856898331, 570567178, 840055322, 553724169, 823212313, 536881160, 806369304
      };

      int i = 0;
      do {
        finalPermutationMatrix[i] = finalPermutation[i / 4] >>> (8 * (3 - (i % 4))) & 0xff;
      }
      while (++i < finalPermutationMatrix.length);
    }

    {
      // s-box values, one nibble per box, lowest nibble belongs to box 7
      int sboxValues[][][] = new int[8][16][4];
      {
        // Each int holds one nibble per box for a single row and column, and the loops fill 16
        // rows of 4 columns in order, consuming all 64 ints.
        int packedSboxes[] = {
            -274256819, 64875217, 1088047383, -49040286, 1091420594, -42418417, 510013003, -928021583,
            -660714968, 1946887357, -414638156, -1966030114, 518201316, 1200996984, -1953450543, 554073223,
            643856886, -281655478, -628317495, 1131026708, -80305649, 575634579, 1694226492, -1617828534,
            -1275480437, -664741609, 758611070, 344797096, -2074449711, 514004388, -1324514334, 1920522877,
            957448250, -1406904596, -171968608, 1531538335, -1479385655, 1619460405, -938372874, -1225458084,
            1657287571, -1051525802, -1675377558, 937754889, -847907714, -1158893877, 1993235085, -331638800,
            1555816021, -1765724128, 961896719, -1598249245, -1874065504, 1505401854, -1549648557, 89604133,
            86304108, 1006535561, 1390939029, 1847744566, 2056231703, -2061932446, 259319336, -640795189
        };

        int index = 0;
        int row = 0;
        do {
          int col = 0;
          do {
            int packed = packedSboxes[index++];
            int box = 7;
            do {
              sboxValues[box][row][col] = packed & 0xf;
              packed >>>= 4;
            }
            while (--box >= 0);
          }
          while (++col < 4);
        }
        while (++row < 16);
      }

      // rotation amounts, two bits per round
      int shifts = 1521117865;
      // The lowest two bits go to round 15, and each step moves to the next two bits for the round
      // before it.
      int round = rotations.length - 1;
      while (round >= 0) {
        rotations[round] = shifts & 3;
        round--;
        shifts >>>= 2;
      }

      int box = 0;
      do {
        int entry = 0;
        do {
          // Of the 6 input bits, bits 1-4 choose one of 16 rows and bits 5 and 0 choose the
          // column; for example entry 33 gives row 0 and column 3. The 4-bit result is placed in
          // nibble box and then sent through the P permutation.
          sboxTables[box][entry] =
              sboxValues[box]
              [entry >> 1 & 0xf]
              [ (entry >> 4 & 0x2) | (entry & 0x1)] << (box << 2);

          int permuted = 0;
          int bit = 0;
          do {
            permuted |= ( (sboxTables[box][entry] >> pPermutationMatrix[bit]) & 0x1) << bit;
          }
          while (++bit < 32);
          sboxTables[box][entry] = permuted;
        }
        while (++entry < 64);
      }
      while (++box < 8);

      int table = 0;
      do {
        int value = 0;
        do {
          spTables[table][value][0] = 0;
          spTables[table][value][1] = 0;

          // Puts the byte value at its byte position in a 32-bit half, then each of the 48
          // expansion bits picks its source bit; bits 0-31 go into [0] and bits 32-47 into [1].
          int shifted = value << (table * 8);

          int bit = 0;
          do {
            int selected = (shifted >> eSelectMatrix[bit]) & 0x1;
            spTables[table][value]
                [bit >> 5] |= (selected << (bit & 0x1f));
          }
          while (++bit < 48);
        }
        while (++value < 256);
      }
      while (++table < 4);

      int position = 0;
      do {
        int value = 0;
        do {
          initialPermTables[position][value][0] = 0;
          initialPermTables[position][value][1] = 0;
          finalPermTables[position][value][0] = 0;
          finalPermTables[position][value][1] = 0;

          int valueExt[] = {
              0, 0};
          // Puts the byte into a two-int picture of the 64-bit block: positions 0-3 go in int 0
          // and 4-7 in int 1; for example position 5 goes in int 1 shifted left by 8.
          valueExt[ (position & 0x7) >> 2] = (value << ( (position & 3) * 8));

          int bit = 0;
          do {
            // In a matrix entry, the value shifted right by 5 picks the int and the low 5 bits
            // pick the bit within it.
            int initialBit =
                ( (valueExt[initialPermutationMatrix[bit] >>> 5]
                   >>> (initialPermutationMatrix[bit] & 0x1f)) & 0x1)
                << (bit & 0x1f);

            int finalBit =
                ( (valueExt[finalPermutationMatrix[bit] >>> 5]
                   >>> (finalPermutationMatrix[bit] & 0x1f)) & 0x1)
                << (bit & 0x1f);

            initialPermTables[position][value][bit >> 5] |= initialBit;
            finalPermTables[position][value][bit >> 5] |= finalBit;
          }
          while (++bit < 64);
        }
        while (++value < 256);
      }
      while (++position < 8);
    }

  }

}
