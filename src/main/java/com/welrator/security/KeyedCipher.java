package com.welrator.security;

/**
 * Simple cipher using a key.
 */
public final class KeyedCipher {

    private long seedA = -5587610739041103591L;
    private long seedB = -8407221249393098702L;
    private long seedC = 2331048548628754971L;
    private long seedD = -622738369748424009L;

    /**
     * Null until encodeSecret runs; decodeBytes needs it set.
     */
    private byte[] key;

    /**
     * Set up the key that will be used for decoding.
     */
    public final void encodeSecret (String secretString) {
        // Seeds must be set before this call; changing a seed later has no effect until
        // encodeSecret runs again.
        byte[] seedBytes = deriveSeedBytes ();
        byte[] secretBytes = secretString.getBytes ();

        // first pass with SHA-1

        // concatenate secret and seed bytes
        byte[] firstCombo = new byte [seedBytes.length + secretBytes.length];
        System.arraycopy (secretString.getBytes (), 0, firstCombo, 0, secretBytes.length);
        System.arraycopy (seedBytes, 0, firstCombo, secretBytes.length, seedBytes.length);

        // get first stage digest of combined seed and secret
        Sha1Digest sha1 = new Sha1Digest ();
        byte[] firstStage = sha1.digest (firstCombo);

        // second pass with ByteDigest

        // concatenate first stage digest with prior combo
        byte[] secondCombo = new byte [firstStage.length + firstCombo.length];
        System.arraycopy (firstStage, 0, secondCombo, 0, firstStage.length);
        System.arraycopy (firstCombo, 0, secondCombo, firstStage.length, firstCombo.length);

        // get second stage digest of combined first-stage digest, seed and secret prefixes
        ByteDigest secondStage = new ByteDigest ();
        byte[] secondPass = secondStage.digest (secondCombo);

        // key is the second-stage digest followed by the first-stage digest
        this.key = new byte [secondPass.length + firstStage.length];
        System.arraycopy (secondPass, 0, key, 0, secondPass.length);
        System.arraycopy (firstStage, 0, key, secondPass.length, firstStage.length);
    }

    public final void setSeedA (long seedA) {
        this.seedA = seedA;
    }

    public final void setSeedB (long seedB) {
        this.seedB = seedB;
    }

    public final void setSeedC (long seedC) {
        this.seedC = seedC;
    }

    public final void setSeedD (long seedD) {
        this.seedD = seedD;
    }

    /**
     * Decodes in place and returns the same array. Each call starts from a fresh copy of the key,
     * so it must begin at the start of an encoded stream. Each encoded byte is mixed into the next
     * key slot before being overwritten. Example: key byte 0x03, encoded 0x06, seq 1 gives
     * 0x06^0x03 = 5, minus 1 = 0x04.
     */
    public final byte[] decodeBytes (byte[] encoded) {
        // decryption buffer, set to encoding key
        byte[] keyBuffer = new byte [this.key.length];
        System.arraycopy (this.key, 0, keyBuffer, 0, keyBuffer.length);

        // decode in place
        int seq = 0;
        int decodeOffset = 0;
        for (int i = 0, n = encoded.length; i < n; i += 1) {
            int original = encoded [i];
            // XOR encoded byte with current key byte to decode original byte
            original = original ^ keyBuffer [decodeOffset];
            // subtract sequence number
            original -= seq;
            // mix the encoded byte into the next key position
            decodeOffset = ((decodeOffset + 1) % (keyBuffer.length));
            keyBuffer [decodeOffset] ^= encoded [i];
            // store the decoded byte
            encoded [i] = (byte) (original & 0x000000ff);
            seq += 1;
        }
        return encoded;
    }

    private byte[] deriveSeedBytes () {
        byte val[] = new byte [8];
        // ^ binds looser than +, so this is (seedA + seedC*q1) ^ (seedC + seedA*q2); the divisions
        // truncate toward zero.
        long x = seedA + seedC * ((seedB - seedD) / 1000) ^ seedC + seedA * ((seedD - seedB) / 1500);
        // The bytes of x go into a shuffled order, not big-endian; the key depends on this exact
        // order.
        val[1] = (byte) ((x >> 56) & 0x000000ff);
        val[6] = (byte) ((x >> 48) & 0x000000ff);
        val[5] = (byte) ((x >> 40) & 0x000000ff);
        val[7] = (byte) ((x >> 32) & 0x000000ff);
        val[2] = (byte) ((x >> 24) & 0x000000ff);
        val[4] = (byte) ((x >> 16) & 0x000000ff);
        val[0] = (byte) ((x >> 8) & 0x000000ff);
        val[3] = (byte) (x & 0x000000ff);
        return val;
    }

}
