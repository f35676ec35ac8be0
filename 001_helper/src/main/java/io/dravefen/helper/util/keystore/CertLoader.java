/*
 * Builds KeyStore objects. One path loads a keystore file as it is; the others parse PEM text,
 * from a file or a string, into a fresh in-memory store of the platform default type. PEM text is
 * scanned for labelled blocks whose Base64 bodies are decoded. Certificate blocks become X.509
 * certificates, and the first private-key block becomes a PKCS#8 key, decrypted first when it is
 * encrypted. A key store gets a single entry under one fixed alias; a trust store gets one entry
 * per certificate.
 */
package io.dravefen.helper.util.keystore;

import io.dravefen.helper.util.keystore.exception.KeyStoreException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Builds key and trust stores from keystore files and from PEM files or texts.
 */
public class CertLoader {

    /**
     * DOTALL lets a body span lines, the lazy body stops at the nearest END, and \1 forces the END
     * label to equal the BEGIN label; group 1 is the label and group 2 is the Base64 body.
     */
    private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
    /**
     * Alias of the single entry in every PEM key store.
     */
    private static final String KEY_ALIAS = "key";

    /**
     * Loads a JKS or PKCS12 keystore file.
     */
    public KeyStore createKeystoreFromFile(String type, String location, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type);
        // try-with-resources closes the file even when load fails, for example on a wrong
        // password.
        try (InputStream in = Files.newInputStream(Path.of(location))) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * A store with one private-key entry from a PEM file that holds both the key and its
     * certificate chain.
     */
    public KeyStore getFileBasedPemKeyStore(String location, char[] keyPassword) throws IOException, GeneralSecurityException {
        String pem = Files.readString(Path.of(location));
        // The same text serves as both chain and key, because blocks picks out CERTIFICATE and
        // PRIVATE KEY blocks by their label.
        return loadStringBasedPemKeyStore(pem, pem, keyPassword);
    }

    /**
     * A store with one private-key entry, protected by keyPassword (an empty password when null).
     * The key is PKCS#8 PEM, plain or encrypted with keyPassword.
     */
    public KeyStore loadStringBasedPemKeyStore(String certificateChain, String privateKey, char[] keyPassword) throws IOException, GeneralSecurityException {
        // Certificates are parsed first, so a PEM with no certificate fails before any key
        // parsing.
        List<Certificate> chain = certificates(certificateChain);
        // This one password both decrypts an encrypted key and protects the store entry.
        char[] password = Objects.isNull(keyPassword) ? new char[0] : keyPassword;
        KeyStore keyStore = emptyStore();
        keyStore.setKeyEntry(KEY_ALIAS, privateKey(privateKey, password), password, chain.toArray(new Certificate[0]));
        return keyStore;
    }

    public KeyStore getFileBasedPemTrustStore(String location) throws IOException, GeneralSecurityException {
        return loadStringBasedPemTrustStore(Files.readString(Path.of(location)));
    }

    /**
     * A store with one trusted-certificate entry for each certificate in the PEM text.
     */
    public KeyStore loadStringBasedPemTrustStore(String certificates) throws IOException, GeneralSecurityException {
        KeyStore trustStore = emptyStore();
        List<Certificate> trusted = certificates(certificates);
        for (int i = 0; i < trusted.size(); i++) {
            // Aliases run certificate-0, certificate-1 and so on, in PEM order.
            trustStore.setCertificateEntry("certificate-" + i, trusted.get(i));
        }
        return trustStore;
    }

    private KeyStore emptyStore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initializes an empty store; a KeyStore that has not been loaded
        // accepts no entries.
        keyStore.load(null, null);
        return keyStore;
    }

    private List<Certificate> certificates(String pem) throws GeneralSecurityException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<Certificate> certificates = new ArrayList<>();
        for (byte[] der : blocks(pem, "CERTIFICATE")) {
            certificates.add(factory.generateCertificate(new ByteArrayInputStream(der)));
        }
        // An empty result is an error, so no store is built without at least one certificate.
        if (certificates.isEmpty()) {
            throw new KeyStoreException("No certificate found in the PEM");
        }
        return certificates;
    }

    private PrivateKey privateKey(String pem, char[] keyPassword) throws IOException, GeneralSecurityException {
        PKCS8EncodedKeySpec keySpec;
        // Labels must match exactly, so an ENCRYPTED PRIVATE KEY block never counts as plain. A
        // plain block wins when both kinds exist, and only the first block of the chosen kind is
        // used.
        List<byte[]> plain = blocks(pem, "PRIVATE KEY");
        List<byte[]> encrypted = blocks(pem, "ENCRYPTED PRIVATE KEY");
        if (!plain.isEmpty()) {
            keySpec = new PKCS8EncodedKeySpec(plain.get(0));
        } else if (!encrypted.isEmpty()) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encrypted.get(0));
            // For PBES2 keys the parameters name the cipher, such as PBEWithHmacSHA256AndAES_256.
            String cipherName = info.getAlgParameters().toString();
            Cipher cipher = Cipher.getInstance(cipherName);
            // The secret is derived from keyPassword under the same algorithm name, and init takes
            // its parameters from the encrypted block.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(cipherName).generateSecret(new PBEKeySpec(keyPassword)), info.getAlgParameters());
            keySpec = info.getKeySpec(cipher);
        } else {
            throw new KeyStoreException("No private key found in the PEM");
        }
        // The PKCS#8 data is tried as RSA, then EC, then DSA; a mismatch throws
        // InvalidKeySpecException and moves on, while other security errors propagate.
        for (String algorithm : List.of("RSA", "EC", "DSA")) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
            } catch (InvalidKeySpecException e) {
                // Try the next algorithm
            }
        }
        throw new KeyStoreException("Unsupported private key algorithm in the PEM");
    }

    private List<byte[]> blocks(String pem, String type) {
        List<byte[]> blocks = new ArrayList<>();
        Matcher matcher = PEM_BLOCK.matcher(pem);
        while (matcher.find()) {
            if (matcher.group(1).equals(type)) {
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet, so line-wrapped bodies decode.
                blocks.add(Base64.getMimeDecoder().decode(matcher.group(2)));
            }
        }
        return blocks;
    }
}
