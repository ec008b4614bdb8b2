package br.com.torberia.ravvo.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Cofre nativo (Android) do plugin "RavvoBiometria".
 *
 * O valor é cifrado com a chave PÚBLICA de um par RSA guardado no
 * AndroidKeyStore. Para ler, é exibido o BiometricPrompt do SISTEMA; a chave
 * privada só é usada depois da biometria forte confirmar. Os bytes cifrados
 * ficam em SharedPreferences privado (MODE_PRIVATE, sandbox do app).
 *
 * Segurança: BIOMETRIA FORTE SEMPRE (nunca "fraca"). A chave é invalidada por
 * setInvalidatedByBiometricEnrollment(true) — cadastrar/trocar uma digital no
 * aparelho destrói a chave e torna o valor cifrado irrecuperável.
 *
 * Contrato:
 *   disponibilidade() -> { disponivel, tipo, motivo }
 *   existe({ chave }) -> { existe }
 *   guardar({ chave, valor, titulo, subtitulo, cancelar, confirmar })
 *   ler({ chave, titulo, subtitulo, cancelar }) -> { valor }
 *   apagar({ chave })
 *   apagarPrefixo({ prefixo })
 */
@CapacitorPlugin(name = "RavvoBiometria")
public class RavvoBiometriaPlugin extends Plugin {

    private static final String ALIAS_PREFIXO = "ravvo_bio_";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String PREFS = "ravvo_bio";
    private static final String TRANSFORMACAO = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    // Biometria forte SEMPRE (nunca "fraca").
    private static final int FORTE = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    // OAEP com SHA-256 no digest e SHA-1 no MGF1.
    private static OAEPParameterSpec oaep() {
        // Encryption and decryption both use this spec, so changing a digest makes stored blobs
        // undecryptable. Keep it in line with the digests criarChave authorises.
        return new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String alias(String chave) {
        // Characters outside A-Za-z0-9._- become underscores, so different chaves can share one
        // alias: "a/b" and "a_b" both map to ravvo_bio_a_b. Prefs store the raw chave.
        return ALIAS_PREFIXO + chave.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        return ks;
    }

    // ---------- Disponibilidade ----------

    /** Mapeia o status do BiometricManager para um motivo textual do JS. */
    private String motivoIndisponivel() {
        // Only success and no-enrolment are told apart. Every other status reports
        // BIO_INDISPONIVEL.
        int st = BiometricManager.from(getContext()).canAuthenticate(FORTE);
        switch (st) {
            case BiometricManager.BIOMETRIC_SUCCESS: return null;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: return "BIO_NAO_CADASTRADA";
            default: return "BIO_INDISPONIVEL";
        }
    }

    @PluginMethod
    public void disponibilidade(PluginCall call) {
        String motivo = motivoIndisponivel();
        JSObject ret = new JSObject();
        ret.put("disponivel", motivo == null);
        ret.put("tipo", motivo == null ? "biometria" : "nenhum");
        // motivo is omitted when biometrics are available.
        if (motivo != null) ret.put("motivo", motivo);
        call.resolve(ret);
    }

    // ---------- Chave (RSA) no AndroidKeyStore ----------

    /** Cria o par RSA com exigência de autenticação do usuário por requisição. */
    private void criarChave(String al) throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(al,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true)
                // Qualquer enrolment de biometria no aparelho invalida a chave → a leitura
                // falha até o valor ser regravado.
                .setInvalidatedByBiometricEnrollment(true);
        // On older versions only setUserAuthenticationRequired applies, with the builder's default
        // validity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Exige biometria forte POR REQUISIÇÃO (BIOMETRIC_STRONG, timeout 0).
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
        kpg.initialize(b.build());
        kpg.generateKeyPair();
    }

    /** Cifra com a chave PÚBLICA (não exige autenticação — é só cifrar). */
    private String cifrar(String al, String valor) throws Exception {
        Certificate cert = keystore().getCertificate(al);
        PublicKey pub = cert.getPublicKey();
        // Reconstrói em X.509 padrão para o provider cifrar sem amarrar ao AndroidKeyStore.
        PublicKey pubX = KeyFactory.getInstance(pub.getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        Cipher c = Cipher.getInstance(TRANSFORMACAO);
        c.init(Cipher.ENCRYPT_MODE, pubX, oaep());
        // RSA-2048 with OAEP/SHA-256 fits at most 256 - 2*32 - 2 = 190 bytes of UTF-8. Longer
        // values throw here, and the caller rejects with COFRE_ERRO.
        byte[] out = c.doFinal(valor.getBytes(StandardCharsets.UTF_8));
        // The 256 cipher bytes become a 344-char string, and ler decodes it with the same NO_WRAP
        // flag.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Cipher já inicializado para DECIFRAR, destrancado pelo BiometricPrompt.
     *  Lança KeyPermanentlyInvalidatedException se a chave foi invalidada ou não existe. */
    private Cipher cipherDecifrar(String al) throws Exception {
        PrivateKey priv = (PrivateKey) keystore().getKey(al, null);
        // A missing alias is reported like an invalidated key, so callers delete the blob and
        // answer BIO_ALTERADA.
        if (priv == null) throw new KeyPermanentlyInvalidatedException("chave ausente");
        Cipher c = Cipher.getInstance(TRANSFORMACAO);
        // init throws KeyPermanentlyInvalidatedException once enrolment has changed. Otherwise the
        // cipher stays unusable until the prompt authenticates it.
        c.init(Cipher.DECRYPT_MODE, priv, oaep());
        return c;
    }

    /** Apaga blob + chave de uma entrada (best-effort). */
    private void apagarTudoDe(String chave) {
        // apply() writes asynchronously, and Keystore errors are swallowed, so the key may stay in
        // place.
        prefs().edit().remove(chave).apply();
        try { keystore().deleteEntry(alias(chave)); } catch (Exception ignore) { /* ok */ }
    }

    // ---------- BiometricPrompt ----------

    private interface AoAutenticar {
        void ok(BiometricPrompt.AuthenticationResult r);
    }

    /** Converte o código de erro do sistema para o código textual do JS. */
    private static String codigoErro(int err) {
        switch (err) {
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                return "BIO_INDISPONIVEL";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                return "BIO_NAO_CADASTRADA";
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_USER_CANCELED:
                return "BIO_CANCELADA";
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "BIO_BLOQUEADA";
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                return "BIO_SEM_SENHA_APARELHO";
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_TIMEOUT:
                return "BIO_CANCELADA_SISTEMA";
            default:
                return "COFRE_ERRO";
        }
    }

    /** Exibe o BiometricPrompt com o Cipher já inicializado; em sucesso chama depois(). */
    private void pedir(PluginCall call, Cipher cipher, AoAutenticar depois) {
        FragmentActivity activity = getActivity();
        String titulo = call.getString("titulo", "Desbloquear o Ravvo Pro");
        String subtitulo = call.getString("subtitulo", "");
        String cancelar = call.getString("cancelar", "Usar senha");
        // BiometricPrompt must be built and shown on the main thread. The call is settled later
        // from the callbacks.
        activity.runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            depois.ok(result);
                        }

                        // onAuthenticationFailed is not handled, so a rejected finger leaves the
                        // prompt open. Only an error ends the call, with a reject.
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence msg) {
                            call.reject(msg.toString(), codigoErro(errorCode));
                        }
                    });
            BiometricPrompt.PromptInfo.Builder pb = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(titulo)
                    .setNegativeButtonText(cancelar)
                    .setAllowedAuthenticators(FORTE)
                    // Evita o passo extra de "confirmação" em algumas implementações.
                    .setConfirmationRequired(false);
            if (subtitulo != null && !subtitulo.isEmpty()) pb.setSubtitle(subtitulo);
            prompt.authenticate(pb.build(), new BiometricPrompt.CryptoObject(cipher));
        });
    }

    // ---------- Operações do JS ----------

    @PluginMethod
    public void existe(PluginCall call) {
        String chave = call.getString("chave");
        if (chave == null || chave.isEmpty()) { call.reject("chave ausente", "COFRE_ERRO"); return; }
        JSObject ret = new JSObject();
        // Only the stored blob is checked, so an invalidated key still reports true until ler or
        // guardar finds it.
        ret.put("existe", prefs().contains(chave));
        call.resolve(ret);
    }

    @PluginMethod
    public void guardar(PluginCall call) {
        String chave = call.getString("chave");
        String valor = call.getString("valor");
        if (chave == null || chave.isEmpty() || valor == null || valor.isEmpty()) {
            call.reject("chave/valor ausentes", "COFRE_ERRO");
            return;
        }
        String al = alias(chave);
        boolean confirmar = Boolean.TRUE.equals(call.getBoolean("confirmar", false));
        try {
            if (confirmar) {
                // Recria o par de chaves e só grava o blob depois da biometria.
                String motivo = motivoIndisponivel();
                if (motivo != null) { call.reject("Biometria indisponível", motivo); return; }
                // The old blob and key are deleted first, so a cancelled or failed prompt leaves
                // nothing stored under chave.
                apagarTudoDe(chave);
                criarChave(al);
                // This decrypt cipher only gates the prompt, proving the new key accepts strong
                // biometrics. The blob is encrypted afterwards with the public key.
                Cipher c = cipherDecifrar(al);
                pedir(call, c, result -> {
                    try {
                        String blob = cifrar(al, valor);
                        prefs().edit().putString(chave, blob).apply();
                        call.resolve();
                    } catch (Exception e) {
                        apagarTudoDe(chave);
                        call.reject("Falha ao guardar", "COFRE_ERRO");
                    }
                });
            } else {
                // Chave já existente: regrava só o blob (sem prompt).
                if (!keystore().containsAlias(al)) { call.reject("Nada guardado", "ITEM_INEXISTENTE"); return; }
                // Only the alias is checked first. Public-key encryption needs no authentication,
                // so no prompt is shown.
                String blob = cifrar(al, valor);
                prefs().edit().putString(chave, blob).apply();
                call.resolve();
            }
        } catch (KeyPermanentlyInvalidatedException ike) {
            apagarTudoDe(chave);
            call.reject("Biometria do aparelho alterada", "BIO_ALTERADA");
        } catch (Exception e) {
            call.reject("Falha no Keystore", "COFRE_ERRO");
        }
    }

    @PluginMethod
    public void ler(PluginCall call) {
        String chave = call.getString("chave");
        if (chave == null || chave.isEmpty()) { call.reject("chave ausente", "COFRE_ERRO"); return; }
        String blob = prefs().getString(chave, null);
        // A key without a blob stops here.
        if (blob == null) { call.reject("Nada guardado", "ITEM_INEXISTENTE"); return; }
        String motivo = motivoIndisponivel();
        // No enrolled biometrics still proceeds, so the key lookup below can report an invalidated
        // key. Other reasons reject before the Keystore is touched.
        if (motivo != null && !"BIO_NAO_CADASTRADA".equals(motivo)) {
            call.reject("Biometria indisponível", motivo); return;
        }
        Cipher c;
        try {
            c = cipherDecifrar(alias(chave)); // pode lançar KeyPermanentlyInvalidated
        } catch (KeyPermanentlyInvalidatedException ike) {
            apagarTudoDe(chave);
            call.reject("Biometria do aparelho alterada", "BIO_ALTERADA");
            return;
        } catch (Exception e) {
            call.reject("Falha no Keystore", "COFRE_ERRO");
            return;
        }
        pedir(call, c, result -> {
            try {
                // Decrypt with the cipher returned by the prompt, and reject if the CryptoObject
                // is missing.
                Cipher ch = result.getCryptoObject() != null ? result.getCryptoObject().getCipher() : null;
                if (ch == null) { call.reject("Sem cipher", "COFRE_ERRO"); return; }
                byte[] cifrado = Base64.decode(blob, Base64.NO_WRAP);
                byte[] clar = ch.doFinal(cifrado);
                JSObject ret = new JSObject();
                ret.put("valor", new String(clar, StandardCharsets.UTF_8));
                call.resolve(ret);
            } catch (Exception e) {
                // Decode or decrypt failures keep the blob, so ler can be retried.
                call.reject("Falha ao decifrar", "COFRE_ERRO");
            }
        });
    }

    @PluginMethod
    public void apagar(PluginCall call) {
        String chave = call.getString("chave");
        if (chave == null || chave.isEmpty()) { call.reject("chave ausente", "COFRE_ERRO"); return; }
        apagarTudoDe(chave);
        call.resolve();
    }

    @PluginMethod
    public void apagarPrefixo(PluginCall call) {
        // An empty prefixo is rejected, since it would match every entry.
        String prefixo = call.getString("prefixo", "");
        if (prefixo == null || prefixo.isEmpty()) { call.reject("prefixo ausente", "COFRE_ERRO"); return; }
        // The loop iterates a copy because apagarTudoDe edits prefs. Prefs keys are raw chaves,
        // matched before sanitising.
        for (String k : new ArrayList<>(prefs().getAll().keySet())) {
            if (k.startsWith(prefixo)) apagarTudoDe(k);
        }
        // Remove as chaves cujo alias começa pelo alias do prefixo (best-effort), menos as das
        // entradas que ficam: o alias troca caracteres por "_", então "y/" também casa com "y_1".
        try {
            KeyStore ks = keystore();
            Set<String> ficam = new HashSet<>();
            for (String k : prefs().getAll().keySet()) ficam.add(alias(k));
            for (String a : Collections.list(ks.aliases())) {
                if (a.startsWith(alias(prefixo)) && !ficam.contains(a)) ks.deleteEntry(a);
            }
        } catch (Exception ignore) { /* ok */ }
        call.resolve();
    }
}
