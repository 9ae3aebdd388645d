/*
 * Static helpers that decrypt server answers with AES and give this install's id, language and
 * version name. The id and the version both go through SdkCore: the id lives in SdkCore.prefs and
 * the version comes from SdkCore.app's package manager, so SdkCore must be set up before either is
 * called. decrypt needs nothing but its arguments.
 */
package app.remoteconfig;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts the server's answers and gives the device's id, language and app version. */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    /**
     * Reverses the server's encryption: AES/CBC/PKCS5Padding with the first 16 bytes of
     * SHA-256(key) as key, text = Base64(16-byte IV followed by the cipher text).
     */
    public static String decrypt(String text, String key) throws Exception {
        // trim drops surrounding whitespace and newlines before decoding; the decoded data must
        // hold at least the 16 IV bytes.
        byte[] data = Base64.decode(text.trim(), Base64.DEFAULT);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Only the first 16 of the 32 digest bytes form the key, so this is AES-128; the IV is the
        // first 16 decoded bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"),
                new IvParameterSpec(Arrays.copyOf(data, 16)));
        // The cipher text starts right after the IV; a wrong key or damaged text usually fails the
        // padding check and throws.
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    /** This install's id: made once and kept in the preferences. */
    public static String getDeviceId() {
        String id = SdkCore.prefs.getString("device_id");
        // Empty covers both an unset key (getString answers "") and a stored empty string; either
        // way a new id is made.
        if (TextUtils.isEmpty(id)) {
            // Removing the hyphens leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            SdkCore.prefs.putValue("device_id", id);
        }
        return id;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAppVersion() {
        try {
            return SdkCore.app.getPackageManager().getPackageInfo(SdkCore.app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            // An unknown package gives an empty version instead of an exception.
            return "";
        }
    }

    /** A random whole number from 1 to max. */
    public static int randomInt(int max) {
        // Math.random is in [0,1), so with max 5 the product is below 5, the cast gives 0 to 4 and
        // the +1 gives 1 to 5; max 0 always gives 1.
        return (int) (Math.random() * max) + 1;
    }
}
