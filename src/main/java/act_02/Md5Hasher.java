/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. digest packs
 * the string into little-endian 32-bit words and appends the 0x80 marker byte and the bit length.
 * It then runs each 16-word block through 64 steps of the four round helpers. Each helper feeds
 * md5Op, which adds, rotates and adds again using addUnsigned. The chaining words live only as
 * locals in digest, so an instance keeps no state between calls beyond its hex digit table.
 */
package act_02;

public final class Md5Hasher {
   /**
    * Indexed by a nibble value 0..15 to get its hex character.
    */
   private String hexDigits = "0123456789abcdef";

   /**
    * Emits the word's four bytes lowest first, each as high nibble then low nibble, so 0x12345678
    * becomes "78563412", the byte order MD5 output uses.
    */
   private String toHex(int word) {
      String str = "";

      for (int i = 0; i <= 3; ++i) {
         // Because + binds tighter than >> and >> tighter than &, this is (word >> (8*i + 4)) &
         // 15, the upper nibble of byte i.
         int high = word >> (i << 3) + 4 & 15;
         int low = word >> (i << 3) & 15;
         str = new StringBuffer().append(str).append(hexDigits.charAt(high)).append(hexDigits.charAt(low)).toString();
      }

      return str;
   }

   // Adds the low 31 bits, then folds both sign bits back in with xor
   private static int addUnsigned(int i, int j) {
      // The carry out of the low 31 bits lands in bit 31 and is xored with both sign bits, which
      // gives the same value as i + j with 32-bit wraparound; for example 0x80000000 plus
      // 0x80000000 yields 0.
      return (i & 2147483647) + (j & 2147483647) ^ i & -2147483648 ^ j & -2147483648;
   }

   /**
    * One step: q is the round function's output, the step computes a + q + x + t, rotates it left
    * by s and adds b. Every s passed is between 4 and 23, so 32 - s is a valid shift count.
    */
   private int md5Op(int q, int a, int b, int x, int s, int t) {
      int sum = addUnsigned(addUnsigned(a, q), addUnsigned(x, t));
      return addUnsigned(sum << s | sum >>> 32 - s, b);
   }

   private int roundF(int a, int b, int c, int d, int x, int s, int t) {
      // Takes the bits of c where b is set and the bits of d where b is clear.
      return this.md5Op(b & c | ~b & d, a, b, x, s, t);
   }

   private int roundG(int a, int b, int c, int d, int x, int s, int t) {
      // Takes the bits of b where d is set and the bits of c where d is clear.
      return this.md5Op(b & d | c & ~d, a, b, x, s, t);
   }

   private int roundH(int a, int b, int c, int d, int x, int s, int t) {
      // Bitwise parity of the three words.
      return this.md5Op(b ^ c ^ d, a, b, x, s, t);
   }

   private int roundI(int a, int b, int c, int d, int x, int s, int t) {
      return this.md5Op(c ^ (b | ~d), a, b, x, s, t);
   }

   public final String digest(String msg) {
      // Word count is 16 per 64-byte block, with room for at least one marker byte and 8 length
      // bytes: a 55-char string needs 16 words, and 56 chars need 32, since 56 + 1 + 8 exceeds 64.
      int[] blocks = new int[(msg.length() + 8 >> 6) + 1 << 4];

      int i;
      for (i = 0; i < blocks.length; ++i) {
         blocks[i] = 0;
      }

      for (i = 0; i < msg.length(); ++i) {
         // Char i goes into word i/4 at bit (i%4)*8, so characters fill each word low byte first.
         blocks[i >> 2] |= msg.charAt(i) << (i % 4 << 3);
      }

      // After the loop i equals msg.length(), so the marker lands in the byte right after the last
      // char; the sizing above guarantees that word exists.
      blocks[i >> 2] |= 128 << (i % 4 << 3);
      // Bit count goes into the second-to-last word; the last word stays zero as the high half of
      // the 64-bit length.
      blocks[blocks.length - 2] = msg.length() << 3;
      // Standard MD5 initial chaining values.
      int h0 = 1732584193;
      int h1 = -271733879;
      int h2 = -1732584194;
      int h3 = 271733878;

      // Each pass consumes one 16-word block.
      for (i = 0; i < blocks.length; i += 16) {
         // Saved so this block's result can be added to them after the 64 steps.
         int olda = h0;
         int oldb = h1;
         int oldc = h2;
         int oldd = h3;
         // Each step updates the chaining words in the cycle h0, h3, h2, h1 and reads one message
         // word; the order, shifts and constants must stay exactly as written or the digest
         // changes.
         h0 = this.roundF(h0, h1, h2, h3, blocks[i], 7, -680876936);
         h3 = this.roundF(h3, h0, h1, h2, blocks[i + 1], 12, -389564586);
         h2 = this.roundF(h2, h3, h0, h1, blocks[i + 2], 17, 606105819);
         h1 = this.roundF(h1, h2, h3, h0, blocks[i + 3], 22, -1044525330);
         h0 = this.roundF(h0, h1, h2, h3, blocks[i + 4], 7, -176418897);
         h3 = this.roundF(h3, h0, h1, h2, blocks[i + 5], 12, 1200080426);
         h2 = this.roundF(h2, h3, h0, h1, blocks[i + 6], 17, -1473231341);
         h1 = this.roundF(h1, h2, h3, h0, blocks[i + 7], 22, -45705983);
         h0 = this.roundF(h0, h1, h2, h3, blocks[i + 8], 7, 1770035416);
         h3 = this.roundF(h3, h0, h1, h2, blocks[i + 9], 12, -1958414417);
         h2 = this.roundF(h2, h3, h0, h1, blocks[i + 10], 17, -42063);
         h1 = this.roundF(h1, h2, h3, h0, blocks[i + 11], 22, -1990404162);
         h0 = this.roundF(h0, h1, h2, h3, blocks[i + 12], 7, 1804603682);
         h3 = this.roundF(h3, h0, h1, h2, blocks[i + 13], 12, -40341101);
         h2 = this.roundF(h2, h3, h0, h1, blocks[i + 14], 17, -1502002290);
         h1 = this.roundF(h1, h2, h3, h0, blocks[i + 15], 22, 1236535329);
         // Second round reads message words starting at 1 and stepping by 5 mod 16.
         h0 = this.roundG(h0, h1, h2, h3, blocks[i + 1], 5, -165796510);
         h3 = this.roundG(h3, h0, h1, h2, blocks[i + 6], 9, -1069501632);
         h2 = this.roundG(h2, h3, h0, h1, blocks[i + 11], 14, 643717713);
         h1 = this.roundG(h1, h2, h3, h0, blocks[i], 20, -373897302);
         h0 = this.roundG(h0, h1, h2, h3, blocks[i + 5], 5, -701558691);
         h3 = this.roundG(h3, h0, h1, h2, blocks[i + 10], 9, 38016083);
         h2 = this.roundG(h2, h3, h0, h1, blocks[i + 15], 14, -660478335);
         h1 = this.roundG(h1, h2, h3, h0, blocks[i + 4], 20, -405537848);
         h0 = this.roundG(h0, h1, h2, h3, blocks[i + 9], 5, 568446438);
         h3 = this.roundG(h3, h0, h1, h2, blocks[i + 14], 9, -1019803690);
         h2 = this.roundG(h2, h3, h0, h1, blocks[i + 3], 14, -187363961);
         h1 = this.roundG(h1, h2, h3, h0, blocks[i + 8], 20, 1163531501);
         h0 = this.roundG(h0, h1, h2, h3, blocks[i + 13], 5, -1444681467);
         h3 = this.roundG(h3, h0, h1, h2, blocks[i + 2], 9, -51403784);
         h2 = this.roundG(h2, h3, h0, h1, blocks[i + 7], 14, 1735328473);
         h1 = this.roundG(h1, h2, h3, h0, blocks[i + 12], 20, -1926607734);
         // Third round starts at word 5 and steps by 3 mod 16.
         h0 = this.roundH(h0, h1, h2, h3, blocks[i + 5], 4, -378558);
         h3 = this.roundH(h3, h0, h1, h2, blocks[i + 8], 11, -2022574463);
         h2 = this.roundH(h2, h3, h0, h1, blocks[i + 11], 16, 1839030562);
         h1 = this.roundH(h1, h2, h3, h0, blocks[i + 14], 23, -35309556);
         h0 = this.roundH(h0, h1, h2, h3, blocks[i + 1], 4, -1530992060);
         h3 = this.roundH(h3, h0, h1, h2, blocks[i + 4], 11, 1272893353);
         h2 = this.roundH(h2, h3, h0, h1, blocks[i + 7], 16, -155497632);
         h1 = this.roundH(h1, h2, h3, h0, blocks[i + 10], 23, -1094730640);
         h0 = this.roundH(h0, h1, h2, h3, blocks[i + 13], 4, 681279174);
         h3 = this.roundH(h3, h0, h1, h2, blocks[i], 11, -358537222);
         h2 = this.roundH(h2, h3, h0, h1, blocks[i + 3], 16, -722521979);
         h1 = this.roundH(h1, h2, h3, h0, blocks[i + 6], 23, 76029189);
         h0 = this.roundH(h0, h1, h2, h3, blocks[i + 9], 4, -640364487);
         h3 = this.roundH(h3, h0, h1, h2, blocks[i + 12], 11, -421815835);
         h2 = this.roundH(h2, h3, h0, h1, blocks[i + 15], 16, 530742520);
         h1 = this.roundH(h1, h2, h3, h0, blocks[i + 2], 23, -995338651);
         // Fourth round starts at word 0 and steps by 7 mod 16.
         h0 = this.roundI(h0, h1, h2, h3, blocks[i], 6, -198630844);
         h3 = this.roundI(h3, h0, h1, h2, blocks[i + 7], 10, 1126891415);
         h2 = this.roundI(h2, h3, h0, h1, blocks[i + 14], 15, -1416354905);
         h1 = this.roundI(h1, h2, h3, h0, blocks[i + 5], 21, -57434055);
         h0 = this.roundI(h0, h1, h2, h3, blocks[i + 12], 6, 1700485571);
         h3 = this.roundI(h3, h0, h1, h2, blocks[i + 3], 10, -1894986606);
         h2 = this.roundI(h2, h3, h0, h1, blocks[i + 10], 15, -1051523);
         h1 = this.roundI(h1, h2, h3, h0, blocks[i + 1], 21, -2054922799);
         h0 = this.roundI(h0, h1, h2, h3, blocks[i + 8], 6, 1873313359);
         h3 = this.roundI(h3, h0, h1, h2, blocks[i + 15], 10, -30611744);
         h2 = this.roundI(h2, h3, h0, h1, blocks[i + 6], 15, -1560198380);
         h1 = this.roundI(h1, h2, h3, h0, blocks[i + 13], 21, 1309151649);
         h0 = this.roundI(h0, h1, h2, h3, blocks[i + 4], 6, -145523070);
         h3 = this.roundI(h3, h0, h1, h2, blocks[i + 11], 10, -1120210379);
         h2 = this.roundI(h2, h3, h0, h1, blocks[i + 2], 15, 718787259);
         h1 = this.roundI(h1, h2, h3, h0, blocks[i + 9], 21, -343485551);
         // Adds the block's output back onto its input words.
         h0 = addUnsigned(h0, olda);
         h1 = addUnsigned(h1, oldb);
         h2 = addUnsigned(h2, oldc);
         h3 = addUnsigned(h3, oldd);
      }

      // Concatenates h0 to h3, each as 8 hex characters.
      return new StringBuffer().append(this.toHex(h0)).append(this.toHex(h1)).append(this.toHex(h2)).append(this.toHex(h3)).toString();
   }
}
