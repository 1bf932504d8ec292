/*
 * Small static helpers for building server addresses and encrypting text before it is sent.
 */
package net.pelrolix.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.pelrolix.R;

public class PelrolixUtil {
    // 서버 주소의 .jsp 를 .do 로 바꾼다.
    public static String jspConvertToDo(String url) {
        // Replaces every match, so "a.jsp?next=b.jsp" becomes "a.do?next=b.do".
        return url.replace(".jsp", ".do");
    }

    // AES/CBC/PKCS5Padding, 키를 IV 로도 사용. 실패하면 "encAES_Error".
    public static String encAES(Context context, String plain) {
        try {
            // The same bytes serve as the key and as the IV, and an IV must be 16 bytes, so the
            // resource string must encode to exactly 16 bytes; any other length makes init throw
            // and the method return the error text.
            byte[] key = context.getString(R.string.aes_key).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 text on one line, with no newlines inside it.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return "encAES_Error";
        }
    }
}
