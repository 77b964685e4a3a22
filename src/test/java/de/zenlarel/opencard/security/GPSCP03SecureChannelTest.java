/*
 * Checks GPSCP03SecureChannel against values built here from plain AES and BouncyCastle's CMac.
 * Covered are command wrapping with encrypted data and chained C-MAC, response unwrapping with
 * R-MAC check and decryption, rejection of a tampered R-MAC, a MAC-only level, and key encryption
 * under the DEK with a check value. The expected chaining value is carried from one command to the
 * next, so the loop must use one channel and counters in rising order.
 */
package de.zenlarel.opencard.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.zenlarel.tlv.HexString;

import opencard.core.service.CardServiceInvalidParameterException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** GlobalPlatform SCP03 (Amendment D) against values computed here with plain AES and BouncyCastle's CMac. */
public class GPSCP03SecureChannelTest {

    /**
     * Each key is 16 bytes counting up from a distinct first byte, so no two keys are equal.
     */
    private static final byte[] ENC = key(0x10), MAC = key(0x20), RMAC = key(0x30), DEK = key(0x40);

    @BeforeClass
    public static void registerBouncyCastle() {
        // Adds the provider only if it is missing, since every channel asks for provider BC.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Test
    public void wrapsCommandsAndUnwrapsResponsesWithChainedMacsAndCounter() throws Exception {
        // At this level both command and response data are encrypted and MACed, as the expected
        // bytes below show.
        GPSCP03SecureChannel channel = channel((byte) 0x33);
        // The chaining value starts as 16 zero bytes, the same as the zero array handed to the
        // channel.
        byte[] chain = new byte[16];
        for (int counter = 1; counter <= 2; counter++) {
            byte[] data = hex(counter == 1 ? "0102030405" : "000102030405060708090A0B0C0D0E0F");
            // Data is padded with 80 and zeros, then AES-CBC encrypted under S-ENC with the ICV
            // for this command counter. 5 bytes pad to 16, and 16 bytes pad to 32.
            byte[] enc = aes("CBC", ENC, icv(counter, false), pad(data));
            // CLA 80 becomes 84, and Lc counts the ciphertext plus the 8-byte MAC: 16 + 8 = 24 in
            // the first round.
            byte[] header = cat(hex("84E20000"), new byte[]{(byte) (enc.length + 8)});
            // The C-MAC runs over the previous chaining value, the header and the ciphertext. All
            // 16 bytes become the next chaining value, while only 8 go on the wire.
            chain = cmac(MAC, chain, header, enc);
            CommandAPDU wrapped = channel.wrap(new CommandAPDU(cat(hex("80E20000"),
                    new byte[]{(byte) data.length}, data, hex("00"))), 0);
            assertArrayEquals(cat(header, enc, Arrays.copyOf(chain, 8), hex("00")), wrapped.getBytes());

            byte[] plain = hex(counter == 1 ? "AABB" : "");
            // An empty response body is neither padded nor encrypted.
            byte[] renc = plain.length == 0 ? plain : aes("CBC", ENC, icv(counter, true), pad(plain));
            // The R-MAC covers the current command's chaining value, the encrypted response data
            // and the SW.
            byte[] rmac = Arrays.copyOf(cmac(RMAC, chain, renc, hex("9000")), 8);
            if (counter == 2) {
                // In the second round one R-MAC bit is flipped, and unwrap must throw with the
                // message 'MAC verification failed'.
                rmac[0] ^= 1;
                try {
                    channel.unwrap(new ResponseAPDU(cat(renc, rmac, hex("9000"))), 0);
                    fail("tampered R-MAC accepted");
                } catch (CardServiceInvalidParameterException e) {
                    assertEquals("MAC verification failed", e.getMessage());
                }
            } else {
                // Unwrap decrypts with the response ICV and drops the R-MAC, leaving the plain
                // data and the SW.
                assertArrayEquals(hex("AABB9000"),
                        channel.unwrap(new ResponseAPDU(cat(renc, rmac, hex("9000"))), 0).getBytes());
            }
        }

        // C-MAC and R-MAC only: no data is encrypted, the R-MAC is stripped.
        channel = channel((byte) 0x11);
        // CLA 00 becomes 04, and Lc 08 covers only the MAC. The new channel restarts chaining from
        // zero bytes.
        byte[] header = hex("04B0000008");
        byte[] cmac = cmac(MAC, new byte[16], header);
        assertArrayEquals(cat(header, Arrays.copyOf(cmac, 8), hex("00")),
                channel.wrap(new CommandAPDU(hex("00B0000000")), 0).getBytes());
        // The R-MAC chains from this command's full 16-byte C-MAC and covers the plain data 0102
        // and the SW.
        byte[] rmac = Arrays.copyOf(cmac(RMAC, cmac, hex("0102"), hex("9000")), 8);
        assertArrayEquals(hex("01029000"), channel.unwrap(new ResponseAPDU(cat(hex("0102"), rmac, hex("9000"))), 0)
                .getBytes());
    }

    @Test
    public void encryptsKeyUnderDekWithCheckValue() throws Exception {
        byte[] k = key(0x50);
        // The check value is AES-ECB under the key itself over sixteen 01 bytes, of which the
        // first 3 are kept.
        byte[] kcv = aes("ECB", k, null, hex("01010101010101010101010101010101"));
        // Expected output is 88 and 11, then 11 = 17 bytes: length byte 10 and the key AES-CBC
        // encrypted under DEK with a zero IV. After that comes 03 and the 3-byte check value.
        assertArrayEquals(cat(hex("881110"), aes("CBC", DEK, new byte[16], k), hex("03"), Arrays.copyOf(kcv, 3)),
                channel((byte) 0x33).encryptKey(new SecretKeySpec(k, "AES")));
    }

    private static GPSCP03SecureChannel channel(byte level) {
        return new GPSCP03SecureChannel(new SecretKeySpec(ENC, "AES"), new SecretKeySpec(MAC, "AES"),
                new SecretKeySpec(RMAC, "AES"), new SecretKeySpec(DEK, "AES"), new byte[16], level, "BC");
    }

    /** ICV = AES-ECB(S-ENC, counter block); a response block starts with 80. */
    private static byte[] icv(int counter, boolean response) throws Exception {
        // The counter goes in the last byte only, so this helper covers counters up to 255.
        byte[] block = new byte[16];
        block[0] = (byte) (response ? 0x80 : 0);
        block[15] = (byte) counter;
        return aes("ECB", ENC, null, block);
    }

    private static byte[] aes(String mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/" + mode + "/NoPadding");
        // A null iv selects ECB. Every call encrypts.
        if (iv == null) {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } else {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    private static byte[] cmac(byte[] key, byte[]... parts) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        byte[] in = cat(parts);
        mac.update(in, 0, in.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] pad(byte[] data) {
        // Appends 80 and zero-fills to the next multiple of 16, always adding at least one byte.
        return Arrays.copyOf(cat(data, hex("80")), (data.length / 16 + 1) * 16);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /**
     * For example, key(0x10) gives the bytes 10 11 ... 1F.
     */
    private static byte[] key(int first) {
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) {
            k[i] = (byte) (first + i);
        }
        return k;
    }

    private static byte[] hex(String s) {
        return HexString.parseHexString(s);
    }
}
