/*
 * Keeps a username and password in the private preferences file "galdeno_cuenta". The password is
 * encrypted with AES-GCM under a 256-bit Android Keystore key, which is created on first use under
 * the alias "galdeno_cuenta". guarda encrypts and writes the user, the base64 IV and the base64
 * ciphertext together. lee reverses this and returns null when any entry is missing, the key is
 * gone or decryption fails. Every failure, whether encrypting or decrypting, wipes the stored
 * entries through olvida.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * La contraseña, cifrada con AES/GCM con una clave del Android Keystore: la
 * contraseña nunca vive en claro en las preferencias.
 */
final class CuentaGuardada
{
    /**
     * The password exists in plain text only inside the object that lee returns.
     */
    final String usuario, contrasena;

    private CuentaGuardada (String u, String c) { usuario = u; contrasena = c; }

    private static SecretKey clave () throws IOException,
                                             InvalidAlgorithmParameterException,
                                             KeyStoreException,
                                             NoSuchAlgorithmException,
                                             NoSuchProviderException,
                                             UnrecoverableKeyException,
                                             CertificateException
    {
        final KeyStore ks = KeyStore.getInstance ("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, here with null, before any alias can be
        // queried.
        ks.load (null);

        // Reusing the existing key keeps earlier ciphertext decryptable. A fresh key on every call
        // would make lee fail and wipe the account.
        if (ks.containsAlias ("galdeno_cuenta")) return (SecretKey) ks.getKey ("galdeno_cuenta", null);

        final KeyGenerator kg = KeyGenerator.getInstance (KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the "AES/GCM/NoPadding" cipher used in guarda and lee. A key
        // limited to other modes would make init throw.
        kg.init (new KeyGenParameterSpec.Builder ("galdeno_cuenta", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                 .setBlockModes (KeyProperties.BLOCK_MODE_GCM)
                 .setEncryptionPaddings (KeyProperties.ENCRYPTION_PADDING_NONE)
                 .setKeySize (256)
                 .build ());
        return kg.generateKey ();
    }

    static void guarda (Context ctx, String usuario, String contrasena)
    {
        try
        {
            // Si no se puede cifrar, no se guarda nada.
            final Cipher c = Cipher.getInstance ("AES/GCM/NoPadding");
            // No IV is given, so the cipher generates one. It is read back with getIV and stored,
            // because lee cannot decrypt without it.
            c.init (Cipher.ENCRYPT_MODE, clave ());
            final byte[] sel = c.doFinal (contrasena.getBytes (StandardCharsets.UTF_8));
            // All three entries go into one editor and are applied together.
            prefs (ctx).edit ()
                    .putString ("usuario", usuario)
                    .putString ("iv", Base64.encodeToString (c.getIV (), Base64.NO_WRAP))
                    .putString ("contrasena", Base64.encodeToString (sel, Base64.NO_WRAP))
                    .apply ();
        }
        catch (Exception e)
        {
            Log.w ("GaldeNo", "cuenta guardada: no se pudo cifrar (" + e.getClass ().getSimpleName () + ")");
            // Clearing here stops lee from pairing an older ciphertext with a newer username.
            olvida (ctx);
        }
    }

    static CuentaGuardada lee (Context ctx)
    {
        final SharedPreferences p = prefs (ctx);
        final String usuario = p.getString ("usuario", null),
                     iv      = p.getString ("iv", null),
                     sel     = p.getString ("contrasena", null);
        if (usuario == null || iv == null || sel == null) return null;
        try
        {
            final KeyStore ks = KeyStore.getInstance ("AndroidKeyStore");
            ks.load (null);
            // lee only checks the alias and never calls clave, so reading never creates a key.
            // Entries without their key are useless, so they are dropped.
            if (!ks.containsAlias ("galdeno_cuenta"))
            {
                // Sin la clave no hay forma de descifrar lo guardado.
                olvida (ctx);
                return null;
            }
            final Cipher c = Cipher.getInstance ("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits. If the ciphertext or tag fails to verify under
            // this key and IV, doFinal throws and the catch wipes the entries.
            c.init (Cipher.DECRYPT_MODE, (SecretKey) ks.getKey ("galdeno_cuenta", null),
                    new GCMParameterSpec (128, Base64.decode (iv, Base64.NO_WRAP)));
            final byte[] clara = c.doFinal (Base64.decode (sel, Base64.NO_WRAP));
            return new CuentaGuardada (usuario, new String (clara, StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            Log.w ("GaldeNo", "cuenta guardada: no descifra (" + e.getClass ().getSimpleName () + "), se olvida");
            olvida (ctx);
            return null;
        }
    }

    static void olvida (Context ctx)
    {
        // clear removes every entry in the "galdeno_cuenta" file, not only the three written by
        // guarda.
        prefs (ctx).edit ().clear ().apply ();
    }

    private static SharedPreferences prefs (Context ctx)
    {
        // The file name matches the keystore alias, but the two are separate stores. Wiping one
        // does not delete the other.
        return ctx.getSharedPreferences ("galdeno_cuenta", Context.MODE_PRIVATE);
    }
}
