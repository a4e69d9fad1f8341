/*
 * Static Android helpers that build a per-venue sharing identifier from a device id, test the
 * calling thread and foreground state, look up resources by name, and encrypt or decrypt strings
 * with Blowfish. encrypt and decrypt both derive their key from getKey, so text encrypted here
 * decrypts only where the device id and OS release are the same. Ciphertext travels as Base64
 * without padding in both directions.
 */
package com.brabevel.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.brabevel.DeviceIdentity;
import com.brabevel.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PointrHelper {
    private static final String CONSTANT = "constant_to_mumble_scramble_licence_key";

    public static String deviceLocationSharingIdentifierForDeviceId(String deviceId, String venueId) {
        // deviceId needs at least two characters or substring throws; for "abcdef" and venue "v1"
        // the result is "abef" + "v1" = "abefv1", and a three-character id such as "abc" reuses
        // its middle character to give "abbc".
        String scrambled = deviceId.substring(0, 2) + deviceId.substring(deviceId.length()-2);
        scrambled = scrambled + venueId;
        return scrambled;
    }

    public static boolean isCalledOnUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    // Folds the device id, OS release and constant into a 16-byte key
    private static byte[] getKey(Context context) {
        String uid = DeviceIdentity.getDeviceUuid(context) + Build.VERSION.RELEASE + CONSTANT;
        byte[] uid_bytes = uid.getBytes(StandardCharsets.UTF_8);

        int key_length = 16;
        byte[] key = new byte[key_length];
        for (int i = 0; i < key_length; i++) {
            key[i] = 0;
        }
        // Bytes past the sixteenth wrap around and are added into earlier slots, with byte
        // overflow wrapping silently; the byte at index 16 is added into key[0].
        for (int i = 0; i < uid_bytes.length; i++) {
            key[i % key_length] = (byte)(key[i % key_length] + uid_bytes[i]);
        }

        return key;
    }

    public static String decrypt(Context context, String cipher) throws Exception {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(getKey(context), "Blowfish");
            Cipher c = Cipher.getInstance("Blowfish");
            c.init(Cipher.DECRYPT_MODE, keySpec);
            // The NO_PADDING flag must match the one used in encrypt, or the Base64 decoding will
            // not match.
            byte[] decoded_bytes = Base64.decode(cipher.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
            byte[] decrypted_bytes = c.doFinal(decoded_bytes);
            return new String(decrypted_bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is logged and rethrown wrapped, so callers always get a checked
            // Exception whose cause is the original.
            throw new Exception(e);
        }
    }

    public static String encrypt(Context context, String plaintext) throws Exception {
        try {
            SecretKeySpec key = new SecretKeySpec(getKey(context), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted_bytes = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            String encoded_text = Base64.encodeToString(encrypted_bytes, Base64.NO_PADDING);
            return encoded_text;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }


    public static int getResourceId(Context c, String resourceName, ResourceType type) {
        try {
            String packageName = c.getPackageName();
            return c.getResources().getIdentifier(resourceName, type.toString(), packageName);
        } catch (Exception e) {
            // getIdentifier also returns 0 when no resource matches, so 0 means no usable id in
            // both cases.
            return 0;
        }
    }

    public static boolean isAppInBackground(final Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // With no activity service or no process list, the app is reported as being in the
        // background.
        if (am == null) {
            return true;
        }

        final List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

        if (procInfos == null) {
            return true;
        }

        // The app counts as foreground only if a process at IMPORTANCE_FOREGROUND lists this app's
        // package name.
        for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (final String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
