/*
 * Encrypts a string under a password into a Base64 blob and decrypts it back. encrypt derives a
 * 32-byte AES key with Argon2id from a fresh random salt. It then encrypts with AES-GCM under a
 * random 12-byte IV, binding the header values in as additional data. The output lays out magic,
 * version, salt, IV, a SHA-256 check value of the key and the ciphertext. decrypt parses the same
 * layout and throws SecurityException on wrong magic, version or check value before decrypting;
 * GCM's tag check then rejects altered ciphertext.
 */
package me.marti.imageoverlay.client.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public final class CryptoUtil {

    private static final SecureRandom RNG = new SecureRandom();
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final byte[] MAGIC = "TWCFG".getBytes(StandardCharsets.UTF_8);
    private static final int    VERSION = 2;
    private static final int    SALT_LENGTH = 16;
    private static final int    IV_LENGTH = 12;
    /**
     * GCMParameterSpec takes the tag length in bits, so this is a 16-byte tag.
     */
    private static final int    TAG_LENGTH = 16 * 8;
    /**
     * SHA-256 output is also 32 bytes, which is why decrypt reads KEY_LENGTH bytes for the check
     * value.
     */
    private static final int    KEY_LENGTH = 32;

    // Argon2id parameters
    private static final int ARGON_MEMORY = 64 * 1024;
    /**
     * Memory above is in KB, so 64 * 1024 means 64 MiB, with four passes over two lanes; this cost
     * is paid on every encrypt and decrypt.
     */
    private static final int ARGON_ITERS = 4;
    private static final int ARGON_PARALLEL = 2;

    private CryptoUtil() {}

    public static String encrypt(String data, char[] password) throws Exception {
        byte[] salt = random(SALT_LENGTH);
        byte[] iv = random(IV_LENGTH);
        byte[] key = derive(password, salt);
        byte[] verify = verifyBlock(key);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_LENGTH, iv));
        // decrypt must feed the identical bytes, or the GCM tag check fails.
        cipher.updateAAD(buildAAD());

        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        byte[] enc = cipher.doFinal(plain);
        Arrays.fill(plain, (byte) 0);

        // Size is 5 + 4 + 16 + 12 + 32 + ciphertext, where ciphertext is plaintext plus the
        // 16-byte tag; a 10-byte plaintext gives 95 bytes.
        ByteBuffer buf = ByteBuffer.allocate(MAGIC.length + 4 + salt.length + iv.length + verify.length + enc.length);
        buf.put(MAGIC).putInt(VERSION).put(salt).put(iv).put(verify).put(enc);
        // The derived key is wiped; the caller's password array is left as it is.
        Arrays.fill(key, (byte) 0);
        return Base64.getEncoder().encodeToString(buf.array());
    }

    public static String decrypt(String encoded, char[] password) throws Exception {
        byte[] raw = Base64.getDecoder().decode(encoded);
        ByteBuffer buf = ByteBuffer.wrap(raw);

        byte[] magic = new byte[MAGIC.length];
        buf.get(magic);
        // Input shorter than the fixed header makes the reads throw BufferUnderflowException
        // instead.
        if (!Arrays.equals(magic, MAGIC)) throw new SecurityException();

        int ver = buf.getInt();
        if (ver != VERSION) throw new SecurityException();

        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        byte[] verify = new byte[KEY_LENGTH];
        buf.get(salt); buf.get(iv); buf.get(verify);
        // Everything after the check value is ciphertext with the GCM tag appended.
        byte[] cipher = new byte[buf.remaining()];
        buf.get(cipher);

        byte[] key = derive(password, salt);
        // A wrong password is caught here as SecurityException, before any decryption is tried.
        if (!Arrays.equals(verify, verifyBlock(key))) throw new SecurityException();

        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_LENGTH, iv));
        c.updateAAD(buildAAD());

        // doFinal verifies the tag and throws if the ciphertext or additional data changed.
        byte[] dec = c.doFinal(cipher);
        String res = new String(dec, StandardCharsets.UTF_8);
        Arrays.fill(dec, (byte) 0);
        Arrays.fill(key, (byte) 0);
        return res;
    }

    private static byte[] derive(char[] pass, byte[] salt) {
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withSalt(salt)
                .withMemoryAsKB(ARGON_MEMORY)
                .withIterations(ARGON_ITERS)
                .withParallelism(ARGON_PARALLEL)
                .build();
        Argon2BytesGenerator gen = new Argon2BytesGenerator();
        gen.init(params);

        // The password passes through an intermediate String, which cannot be wiped.
        byte[] pwd = new String(pass).getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[KEY_LENGTH];
        gen.generateBytes(pwd, key);
        Arrays.fill(pwd, (byte) 0);
        return key;
    }

    // Password check value stored next to the ciphertext; a one-way digest so the key itself is never written out
    private static byte[] verifyBlock(byte[] key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(MAGIC);
        // Hashes MAGIC followed by the key.
        return md.digest(key);
    }

    private static byte[] random(int len) {
        byte[] b = new byte[len];
        RNG.nextBytes(b);
        return b;
    }

    private static byte[] buildAAD() {
        // Only 9 bytes are written, so the last 7 stay zero; both directions use the same 16
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(16);
        b.put(MAGIC).putInt(VERSION);
        return b.array();
    }
}
