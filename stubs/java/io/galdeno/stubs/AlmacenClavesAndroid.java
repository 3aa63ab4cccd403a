// Stand-in for the device keystore: a JCA provider "AndroidKeyStore" keeping AES keys by alias in memory.
package io.galdeno.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AlmacenClavesAndroid extends Provider {
    public static final String NOMBRE = "AndroidKeyStore";

    /** The device's keys, by alias. */
    private static final Map<String, SecretKey> CLAVES = new ConcurrentHashMap<>();

    private AlmacenClavesAndroid() {
        super(NOMBRE, "1.0", "In-memory stand-in of the device keystore");
        put("KeyStore." + NOMBRE, Almacen.class.getName());
        put("KeyGenerator.AES", GeneradorAes.class.getName());
    }

    /** Registers the provider once (again if one from another class loader is there). */
    public static synchronized void registra() {
        if (Security.getProvider(NOMBRE) instanceof AlmacenClavesAndroid) return;
        Security.removeProvider(NOMBRE);
        Security.addProvider(new AlmacenClavesAndroid());
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream in, char[] clave) {}

        @Override
        public void engineStore(OutputStream out, char[] clave) {}

        @Override
        public Key engineGetKey(String alias, char[] clave) {
            // Returns the key with its raw bytes readable, whereas Android's keystore returns a
            // key whose material cannot be read out.
            return CLAVES.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives null for every alias, whereas Android reports when the entry was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key k, char[] clave, Certificate[] cadena) {
            CLAVES.put(alias, (SecretKey) k);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] k, Certificate[] cadena) {
            CLAVES.put(alias, new SecretKeySpec(k, "AES"));
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate c) {
            throw new UnsupportedOperationException("secret keys only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            CLAVES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(CLAVES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return CLAVES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return CLAVES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return CLAVES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate c) {
            return null;
        }
    }

    /** AES keys made from a KeyGenParameterSpec and kept under its alias. */
    public static final class GeneradorAes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom azar;

        @Override
        protected void engineInit(SecureRandom azar) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom azar)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
            this.azar = azar != null ? azar : new SecureRandom();
        }

        @Override
        protected void engineInit(int bits, SecureRandom azar) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            // Android's default AES size is 128 bits.
            byte[] k = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            azar.nextBytes(k);
            // Only the spec's size and alias are used here, and purposes, block modes and paddings
            // are not enforced, whereas Android limits the key's use to them.
            SecretKey clave = new SecretKeySpec(k, "AES");
            // The key is held only in this process's memory and is lost when the process ends,
            // unlike the device keystore, which keeps it across restarts.
            CLAVES.put(spec.getKeystoreAlias(), clave);
            return clave;
        }
    }
}
