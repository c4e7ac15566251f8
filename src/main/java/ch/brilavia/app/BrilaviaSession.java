/*
 * Keeps one string of at most 1024 characters encrypted at rest. save encrypts it with an AES-GCM
 * key held in the Android Keystore, creating the key on first use, and stores the Base64 of IV
 * plus ciphertext in private preferences. load reverses this. A missing key, an out-of-range
 * length, malformed Base64 or a failed tag check makes load clear the slot and resolve empty
 * instead of rejecting.
 */
package ch.brilavia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "BrilaviaSession")
public final class BrilaviaSession extends Plugin {
  private static final String ALIAS = "ch.brilavia.session.v1";
  private static final String SLOT = "box";

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
  }

  /**
   * With create false this never generates a key and returns null when none exists, so load cannot
   * create a key that never encrypted anything.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
    if (existing != null || !create) return existing;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  @PluginMethod
  public void load(PluginCall call) {
    try {
      String encoded = preferences().getString(SLOT, null);
      if (encoded == null) {
        call.resolve();
        return;
      }
      SecretKey secret = key(false);
      if (secret == null) {
        clear(call);
        return;
      }
      byte[] packed = Base64.decode(encoded, Base64.NO_WRAP);
      // 29 bytes is a 12-byte IV plus a 16-byte GCM tag plus at least one byte of plaintext.
      if (packed.length < 29 || packed.length > 4096) {
        clear(call);
        return;
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          secret,
          new GCMParameterSpec(128, Arrays.copyOf(packed, 12)));
      byte[] plain = cipher.doFinal(packed, 12, packed.length - 12);
      JSObject result = new JSObject();
      result.put("value", new String(plain, StandardCharsets.UTF_8));
      call.resolve(result);
    } catch (AEADBadTagException | IllegalArgumentException ignored) {
      clear(call);
    } catch (Exception ignored) {
      call.reject("secure_storage");
    }
  }

  @PluginMethod
  public void save(PluginCall call) {
    String value = call.getString("value");
    if (value == null || value.length() > 1024) {
      call.reject("secure_storage");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Randomized encryption is required on this key, so the Keystore picks the IV and getIV
      // returns it.
      cipher.init(Cipher.ENCRYPT_MODE, key(true));
      byte[] iv = cipher.getIV();
      byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      if (iv.length != 12) throw new IllegalStateException();
      // Layout: IV first, then ciphertext with its appended tag, which load splits again at byte
      // 12.
      byte[] packed = Arrays.copyOf(iv, iv.length + ciphertext.length);
      System.arraycopy(ciphertext, 0, packed, iv.length, ciphertext.length);
      // commit writes synchronously and returns whether it worked, so a failed write rejects
      // instead of resolving.
      if (!preferences().edit()
          .putString(SLOT, Base64.encodeToString(packed, Base64.NO_WRAP))
          .commit()) throw new IllegalStateException();
      call.resolve();
    } catch (Exception ignored) {
      call.reject("secure_storage");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    if (preferences().edit().remove(SLOT).commit()) {
      call.resolve();
      return;
    }
    call.reject("secure_storage");
  }
}
