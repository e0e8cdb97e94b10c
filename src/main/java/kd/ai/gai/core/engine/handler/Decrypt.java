/*
 * Decrypts a prompt's text in place when the platform's Encrypters marks it as encrypted. decrypt
 * validates the prompt and turns the stored value into raw bytes. genKey derives an AES key from
 * the prompt's id and creation time, and doDecrypt runs AES-GCM with it. The plaintext replaces
 * the prompt field, and the encrypt flag records that decryption took place. Failures inside
 * doDecrypt become a KDBizException with DECRYPT_PROMPT_ERR, while missing fields are reported
 * earlier under ERR_CODE.
 */
package kd.ai.gai.core.engine.handler;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Errors;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;

/**
 * 解密提示词，目前是统一解密
 * 1.创建密钥
 * 2.解密
 */
class Decrypt {
    private static final Log log = LogFactory.getLog(Decrypt.class);
    private static final String ERR_CODE = "gai.decrypt.000001";
    private static final String ERR_CODE2 = "gai.decrypt.000002";

    private Decrypt() {
    }

    /**
     * 解析提示词
     *
     * @param prompt 提示词实体，其中prompt字段会被替换成明文。
     */
    static void decrypt(Prompt prompt) {
        // The flag is cleared first so that plain or null prompts leave with encrypt false.
        prompt.setEncrypt(false);
        if (prompt.getPrompt() == null || !Encrypters.isEncrypted(prompt.getPrompt())) {
            return;
        }

        checkParameter(prompt);
        // The stored value is unwrapped by Encrypters.decode into hex text, then converted to
        // bytes.
        byte[] decryptData = HexUtils.fromHex(Encrypters.decode(prompt.getPrompt()));
        Key key = genKey(prompt);
        byte[] decryptedData;
        try {
            decryptedData = doDecrypt(key, decryptData);
        } catch (Exception e) {
            log.error(e);
            // 解密出错
            throw new KDBizException(Errors.DECRYPT_PROMPT_ERR);
        }
        prompt.setPrompt(new String(decryptedData, StandardCharsets.UTF_8));
        // Set only after a successful decryption, marking that the text was originally encrypted.
        prompt.setEncrypt(true);
    }

    private static void checkParameter(Prompt prompt) {
        if (prompt == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE,
                    "prompt parameter is null"));
        }
        // An id of 0 counts as missing, since it feeds the key.
        if (prompt.getId() == 0L) {
            throw new KDBizException(new ErrorCode(ERR_CODE,
                    "prompt.id parameter is null"));
        }
        if (prompt.getCreateTime() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE,
                    "prompt.createTime parameter is null"));
        }
        if (prompt.getPrompt() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE,
                    "prompt.Prompt parameter is null"));
        }
    }

    private static Key genKey(Prompt prompt) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String createTimeText = prompt.getCreateTime() == null ? "null" : simpleDateFormat.format(prompt.getCreateTime());
        // The key source is the id, a dash and the 14-digit creation time; for id 42 it starts
        // with "42-".
        String keySource = String.format("%s-%s", prompt.getId(), createTimeText);
        byte[] digest = Hashing.sha512().hashString(keySource, StandardCharsets.UTF_8).asBytes();
        byte[] aesKeyBytes = new byte[32];
        // The first 32 bytes of the 64-byte SHA-512 digest form a 256-bit AES key.
        System.arraycopy(digest, 0, aesKeyBytes, 0, aesKeyBytes.length);
        return new SecretKeySpec(aesKeyBytes, "AES");
    }

    private static byte[] doDecrypt(Key key, byte[] encrypted)
            throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The input is laid out as a 16-byte IV followed by ciphertext and tag; a 48-byte input
        // leaves 32 bytes for doFinal, which include the 128-bit tag, giving 16 bytes of
        // plaintext.
        byte[] iv = new byte[(128 / 8)];
        byte[] encryptedData = new byte[encrypted.length - iv.length];
        System.arraycopy(encrypted, 0, iv, 0, iv.length);
        System.arraycopy(encrypted, iv.length, encryptedData, 0, encryptedData.length);
        GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128, iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(encryptedData);
    }

}
