/*
 * Checks Md5Hasher.digest against known MD5 hex digests for three inputs.
 */
package act_02;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HasherTest {
    @Test
    public void digestsMatchKnownMd5OfOneAndTwoBlockMessages() {
        Md5Hasher md5 = new Md5Hasher();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.digest(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digest("abc"));
        // This 56-byte message, plus the 0x80 byte and the 8-byte length, comes to 65 bytes, so
        // its padding spills into a second 64-byte block.
        assertEquals("8215ef0796a20bcaaae116d3876c664a",
                md5.digest("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
    }
}
