/*
 * Integration tests drive the JNIP11 native PKCS#11 bridge against SoftHSM2 and an SM2 token
 * library, covering module and token queries, RSA use and SM2 use. Each test first calls open,
 * which stores the session, key ID and mechanism in fields that key, signAndVerify and exportSM2
 * read. The @After method close tears down in reverse order, and only while lSession is nonzero.
 */
package welronia.jni;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.*;

public class JNIP11Test {
    static final byte[] MESSAGE = "message".getBytes();
    final JNIP11 p11 = new JNIP11();
    long lSession, lAlg;
    String szKeyID;

    /**
     * The order is required: load the library, initialize, open a session, then log in. A nonzero
     * login status fails the test during setup. The trailing 8 is the PIN length.
     */
    void open(String szModule, String szID, long lSignAlg) throws Exception {
        p11.loadLib(szModule);
        p11.init();
        lSession = p11.openSession(0);
        szKeyID = szID;
        lAlg = lSignAlg;
        assertEquals(0, p11.login(lSession, 1, "12345678".getBytes(), 8));
    }

    /**
     * The zero check skips teardown when no session was opened, or when a test has already closed
     * the session and uninitialized the library itself.
     */
    @After
    public void close() throws Exception {
        if (0 != lSession) {
            p11.closeSession(lSession);
            p11.uninit();
            p11.unloadLib();
        }
    }

    long key(String szID, boolean bIsPublicKey) throws Exception {
        return p11.getKeyHandle(lSession, szID.getBytes(), 0, bIsPublicKey, true);
    }

    /**
     * A null digest makes signMsg sign MESSAGE itself; otherwise signHash signs the given digest.
     * Both paths verify against MESSAGE, so any digest passed in must be of MESSAGE. The 256-byte
     * buffer is trimmed to the returned signature length. The method returns verify's status code,
     * which is 0 on success.
     */
    int signAndVerify(byte[] szDigest, int isWithZvalue, int nVerifyWithZ) throws Exception {
        byte[] szSignature = new byte[256];
        assertEquals(0, p11.signInit(lSession, key(szKeyID, false), (int) lAlg, isWithZvalue));
        int nLen = null == szDigest ? p11.signMsg(lSession, MESSAGE, szSignature) : p11.signHash(lSession, szDigest, szSignature);
        assertEquals(0, p11.verifyInit(lSession, key(szKeyID, true), (int) lAlg, nVerifyWithZ));
        return p11.verify(lSession, MESSAGE, Arrays.copyOf(szSignature, nLen));
    }

    byte[] exportSM2(String szID) throws Exception { // X || Y
        // Each coordinate takes 32 bytes, giving a 64-byte point with no leading format byte, the
        // same layout as szR in usesSM2Keys.
        byte[] szX = new byte[32], szY = new byte[32];
        assertEquals(0, p11.exportSM2PublicKey(lSession, key(szID, true), szX, szY));
        return org.bouncycastle.util.Arrays.concatenate(szX, szY);
    }

    @Test
    public void loadsModuleAndListsTokens() throws Exception {
        int[] nNum = new int[1];
        open("/usr/lib/softhsm/libsofthsm2.so", "rsa1", 0);
        assertEquals(0, p11.getTokenList(nNum) + p11.isSessionOpen(lSession) + p11.idleTest(lSession));
        assertEquals(2, nNum[0]); // and SoftHSM2's free one
        assertEquals("test;SoftHSM project;SoftHSM v2", p11.getTokenInfo(0));
        assertTrue(p11.getTokenSN(0).matches("[0-9a-f]{16}"));
        assertEquals("rsa1", p11.getCKIDList(lSession));
        // Zeroing lSession makes close skip teardown, which this test performs here step by step.
        p11.closeSession(lSession);
        lSession = 0;
        assertEquals(0, p11.uninit());
        // Once uninit has run, token calls throw; after unloadLib, init throws, and loading a file
        // that is not a library throws too.
        assertThrows(Exception.class, () -> p11.getTokenList(nNum));
        p11.unloadLib();
        assertThrows(Exception.class, p11::init);
        assertThrows(Exception.class, () -> p11.loadLib("pom.xml"));
    }

    @Test
    public void usesRSAKeys() throws Exception {
        byte[] szModulus = new byte[256], szExponent = new byte[8], szCert = new byte[4096];
        open("/usr/lib/softhsm/libsofthsm2.so", "rsa1", p11.CKM_SHA256_RSA_PKCS);
        assertEquals(p11.AT_SIGNATURE, p11.getKeyPairType(lSession, key("rsa1", false)));
        // The exported certificate is trimmed to its returned length and compared with the DER
        // file prepared beside the token.
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/softhsm/rsa1.der")),
                Arrays.copyOf(szCert, p11.exportCert(lSession, key("rsa1", true), szCert)));
        // A 256-byte modulus means a 2048-bit key. BigInteger reads the exponent bytes as
        // big-endian.
        assertEquals(256, p11.exportRSAPublicKey(lSession, key("rsa1", true), szModulus, szExponent));
        assertEquals(65537, new BigInteger(szExponent).intValue());
        assertEquals(0, signAndVerify(null, 0, 0));
        assertEquals(0, signAndVerify(MessageDigest.getInstance("SHA-256").digest(MESSAGE), 0, 0));
        assertEquals(0, p11.encryptInit(lSession, key("rsa1", true), (int) p11.CKM_RSA_PKCS));
        // The ciphertext reuses szModulus; its 256 bytes equal the modulus size.
        assertEquals(256, p11.encryptMsg(lSession, MESSAGE, szModulus));
        assertThrows(Exception.class, () -> p11.decryptInit(0, 1));
        assertEquals(0, p11.decryptInit(lSession, key("rsa1", false)));
        // The plaintext is decrypted into the reused szCert buffer and trimmed to the returned
        // length.
        assertArrayEquals(MESSAGE, Arrays.copyOf(szCert, p11.decryptMsg(lSession, szModulus, szCert)));
    }

    @Test
    public void usesSM2Keys() throws Exception {
        byte[] szBlob = new byte[256], szPublic;
        byte[][] szD = new byte[2][32], szR = new byte[2][], szKeys = new byte[2][16];
        open("target/libsm2token.so", "sm2a", p11.CKM_SM2_SM3_SIGN_VERIFY);
        assertEquals(0, signAndVerify(null, 1, 1));
        assertEquals(0xC0, signAndVerify(null, 0, 1)); // CKR_SIGNATURE_INVALID: no Z
        assertEquals(0, signAndVerify(MessageDigest.getInstance("SM3", new BouncyCastleProvider()).digest(MESSAGE), 1, 0));
        szPublic = exportSM2("sm2a");
        for (int i = 0; i < 2; i++) { // ephemeral keys
            // Only the last byte of each 32-byte big-endian scalar is set, so the ephemeral
            // private values are 7 and 8.
            szD[i][31] = (byte) (7 + i);
            // R = d·G on sm2p256v1. The uncompressed encoding is 65 bytes, and dropping byte 0
            // leaves X || Y.
            szR[i] = Arrays.copyOfRange(GMNamedCurves.getByName("sm2p256v1").getG().multiply(BigInteger.valueOf(7 + i)).getEncoded(false), 1, 65);
        }
        for (int i = 0; i < 2; i++) { // initiator, responder
            // Both roles use the static key sm2a. Role 1 or 2 pairs its own ephemeral key with the
            // peer's szR[1 - i] and derives a 16-byte key.
            assertEquals(0, p11.GenerateAgreementPreMasterKey(lSession, key("sm2a", false), szPublic, szD[i], szR[i], szPublic, szR[1 - i], i + 1, 16, szKeys[i]));
        }
        assertArrayEquals(szKeys[0], szKeys[1]);
        // The private key of sm2a is exported as a blob and imported under the new ID sm2b. Equal
        // public keys and the key ID list then confirm the copy.
        assertEquals(0, p11.ImportSM2KeyPair(lSession, 1, "sm2b", Arrays.copyOf(szBlob, p11.exportProtectKey(lSession, key("sm2a", false), szBlob))));
        assertEquals("sm2a;sm2b", p11.getCKIDList(lSession));
        assertArrayEquals(szPublic, exportSM2("sm2b"));
        assertEquals(p11.AT_KEYEXCHANGE, p11.getKeyPairType(lSession, key("sm2b", false)));
    }
}
