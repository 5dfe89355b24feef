/*
 * Keeps one JSON session encrypted in a private preferences file, using an AES key created in the
 * Android Keystore on first use. save stores the IV and the ciphertext as two Base64 entries. load
 * reverses this, and on any failure it wipes the file and returns an empty object.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Stores the session as AES-GCM ciphertext with a key held in the Android Keystore. */
final class Vault implements SessionStore {
    private static final String ALIAS = "micks.abs.session.v1";
    private final SharedPreferences prefs;

    Vault(Context context) { this(context, "credentials"); }
    Vault(Context context, String name) { prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE); }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Once the key exists under ALIAS it is reused for every later save and load, and clear
        // leaves it in the Keystore.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    @Override public synchronized void save(JSONObject session) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks one at init. It must be stored next to the
        // ciphertext so that load can decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        String value = Base64.encodeToString(cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously and reports failure, which becomes an exception so the
        // session is not silently lost.
        if (!prefs.edit().putString("iv", iv).putString("value", value).commit())
            throw new Exception("Sitzung konnte nicht gespeichert werden.");
    }

    @Override public synchronized JSONObject load() {
        try {
            if (!prefs.contains("value")) return new JSONObject();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A changed IV or ciphertext fails the 128-bit tag check in doFinal and ends in the
            // catch.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
            String plain = new String(cipher.doFinal(Base64.decode(prefs.getString("value", ""), Base64.NO_WRAP)), StandardCharsets.UTF_8);
            return new JSONObject(plain);
        } catch (Exception e) {
            clear();
            return new JSONObject();
        }
    }

    /**
     * Removes every entry in this preferences file, not only iv and value, and applies the change
     * asynchronously.
     */
    @Override public void clear() { prefs.edit().clear().apply(); }
}
