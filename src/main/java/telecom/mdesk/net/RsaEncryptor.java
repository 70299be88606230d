/*
 * RSA-encrypts text with a Base64-encoded X.509 public key and returns the encoded ciphertext,
 * splitting long input into blocks.
 */
package telecom.mdesk.net;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * rsa加密器
 */
public final class RsaEncryptor {

    /**
     * A null key string reaches X509EncodedKeySpec as null and fails there; MdeskSdk wraps any
     * failure here as EncryptedFailedException.
     */
    public static String encrypt(String clearText, String base64EncodePublicKey) throws Exception {
        // Uses the platform default charset.
        byte[] plainText = clearText.getBytes();
        byte[] publicKeyBytes =
            base64EncodePublicKey == null ? null : Base64Coder.decode(base64EncodePublicKey
                .getBytes());

        // Get an instance of the Cipher for RSA encryption/decryption
        Cipher c;

        X509EncodedKeySpec x509ks = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(x509ks);
        c = Cipher.getInstance(keyFactory.getAlgorithm());
        String transformation = "RSA/ECB/PKCS1Padding";

        c = Cipher.getInstance(transformation);

        if (key instanceof PublicKey) {
            c.init(Cipher.ENCRYPT_MODE, key);
        }
        if (key instanceof PrivateKey) {
            c.init(Cipher.DECRYPT_MODE, key);
        }

        // Perform the encryption

        byte[] orgData = plainText;

        int len = orgData.length;

        // 117 bytes is the most PKCS#1 v1.5 padding accepts per block for a 1024-bit (128-byte)
        // modulus: 128 minus 11 bytes of padding.
        int blockSize = 117;

        int offSet = 0;
        int times = 0;

        byte[] results = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Example: 250 bytes are encrypted as chunks of 117, 117 and 16 at offsets 0, 117 and 234,
        // and the cipher blocks are joined; empty input skips the loop and yields encoded empty
        // output.
        while (len - offSet > 0) {
            if (len - offSet > blockSize) {
                results = c.doFinal(orgData, offSet,
                    blockSize);
            } else {
                results = c.doFinal(orgData, offSet,
                    len - offSet);
            }

            baos.write(results, 0, results.length);

            times++;
            offSet = times * blockSize;
        }

        byte[] cipherText = baos.toByteArray();

        baos.close();

        return new String(Base64Coder.encode(cipherText, 0));

    }

    private static String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A",
            "B", "C", "D", "E", "F"};

}
