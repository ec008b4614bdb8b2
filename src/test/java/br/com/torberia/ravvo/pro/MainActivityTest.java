/*
 * Boots MainActivity under Robolectric and drives the RavvoBiometria plugin the way the page does:
 * call() posts a Capacitor message to the WebView's androidBridge interface, and answer() reads
 * the reply from the last JavaScript the bridge evaluated. Before each test the in-memory
 * AndroidKeyStore provider is registered and a WebView package is set before the activity is
 * built, and after each test the provider is removed. Calls that wait for a finger return null,
 * and finger() then accepts the pending prompt and fetches the reply. The tests cover
 * availability, storing, reading, existence checks, deletion by key and by prefix, and the error
 * codes each failure gives.
 */
package br.com.torberia.ravvo.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.AndroidKeyStoreProvider;

/** Starts the app as the device does and plays the page's JavaScript through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Bridge bridge;
    private WebView webView;
    /**
     * Incremented before every call so that answer() can tell the reply to the latest call from an
     * older reply still held by the WebView.
     */
    private int callbackId;

    @Before
    public void startApp() {
        // Registered before the activity starts so that the plugin's "AndroidKeyStore" lookups
        // resolve to the in-memory provider; its constructor also empties any keys left by earlier
        // tests.
        Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The bridge is created during setup(), so the WebView package and the provider must
        // already be in place.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        webView = bridge.getWebView();
    }

    @After
    public void removeKeyStore() {
        // Removed by name so the next startApp() can add a new provider, because
        // Security.addProvider does nothing when a provider with that name is already installed.
        Security.removeProvider("AndroidKeyStore");
    }

    /** RavvoBiometria[method](options) as the page posts it; the answer, or null while none came. */
    private JSONObject call(String method, String options) throws Exception {
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Same JSON shape the Capacitor page posts.
        androidBridge.postMessage(new JSONObject().put("type", "message").put("callbackId", ++callbackId)
                .put("pluginId", "RavvoBiometria").put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        return answer();
    }

    /** What window.Capacitor.fromNative(...) got for the last call, once the plugin's thread is done. */
    private JSONObject answer() throws Exception {
        CountDownLatch pluginThread = new CountDownLatch(1);
        // Queued on the bridge's thread behind the plugin call, so once the latch opens that call
        // has run as far as its reply or its prompt.
        bridge.execute(pluginThread::countDown);
        assertTrue(pluginThread.await(10, TimeUnit.SECONDS));
        // Replies are evaluated in the WebView on the main thread, so the main looper must run its
        // queued work before the JavaScript can be read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null) return null;
        // The reply is the argument of window.Capacitor.fromNative(...), so the text between the
        // first '(' and the last ')' is parsed as JSON.
        JSONObject result = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // A reply carrying an older id counts as no answer yet. For example, guardar with
        // confirmar:true shows the prompt and gets null here until finger() is called.
        return result.getInt("callbackId") == callbackId ? result : null;
    }

    private JSONObject finger() throws Exception {
        // Accepts the pending prompt; the crypto-keeping shadow hands the same Cipher back, so the
        // plugin can finish and reply.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return answer();
    }

    private static String errorCode(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private void store(String chave, String valor) throws Exception {
        // With confirmar:true the store waits for the finger, so the call itself must leave no
        // reply.
        assertNull(call("guardar", "{chave:'" + chave + "',valor:'" + valor + "',confirmar:true,titulo:'Guardar'}"));
        assertTrue(finger().getBoolean("success"));
    }

    private String read(String chave) throws Exception {
        assertNull(call("ler", "{chave:'" + chave + "',titulo:'Desbloquear',cancelar:'Usar senha'}"));
        return finger().getJSONObject("data").getString("valor");
    }

    private boolean exists(String chave) throws Exception {
        // existe replies at once, with no prompt.
        return call("existe", "{chave:'" + chave + "'}").getJSONObject("data").getBoolean("existe");
    }

    @Test
    public void startsTheBridgeWithRavvoBiometria() throws Exception {
        assertNotNull(bridge.getPlugin("RavvoBiometria"));
        JSONObject answer = call("disponibilidade", "{}");
        System.out.println(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(answer.getBoolean("success"));
        assertEquals("{\"disponivel\":true,\"tipo\":\"biometria\"}", answer.getJSONObject("data").toString());
    }

    @Test
    public void disponibilidadeTellsWhyBiometricsAreMissing() throws Exception {
        ShadowBiometricManager manager = Shadow.extract(bridge.getContext().getSystemService(BiometricManager.class));
        manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("{\"disponivel\":false,\"tipo\":\"nenhum\",\"motivo\":\"BIO_NAO_CADASTRADA\"}",
                call("disponibilidade", "{}").getJSONObject("data").toString());
        // Clearing the authenticator type and refusing authentication must give the generic
        // BIO_INDISPONIVEL reason.
        manager.setAuthenticatorType(0);
        manager.setCanAuthenticate(false);
        assertEquals("BIO_INDISPONIVEL", call("disponibilidade", "{}").getJSONObject("data").getString("motivo"));
    }

    @Test
    public void guardarWithTheFingerThenLer() throws Exception {
        store("senha", "segredo ção");
        store("pin", "1234");
        assertTrue(exists("senha"));
        assertEquals("segredo ção", read("senha"));
        assertEquals("1234", read("pin"));
    }

    @Test
    public void guardarStoresNothingWhenItFails() throws Exception {
        assertNull(call("guardar", "{chave:'senha',valor:'segredo',confirmar:true}"));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        // A cancelled prompt must leave nothing stored.
        assertEquals("BIO_CANCELADA", errorCode(answer()));
        assertFalse(exists("senha"));
        // A missing valor fails at once with COFRE_ERRO, before any prompt.
        assertEquals("COFRE_ERRO", errorCode(call("guardar", "{chave:'senha',confirmar:true}")));
        // A 191-character value still brings up the prompt; it fails only after the finger and
        // leaves nothing stored.
        assertNull(call("guardar", "{chave:'senha',valor:'" + "a".repeat(191) + "',confirmar:true}"));
        assertEquals("COFRE_ERRO", errorCode(finger()));
        assertFalse(exists("senha"));
    }

    @Test
    public void guardarWithoutConfirmarReusesTheKey() throws Exception {
        store("senha", "antiga");
        // Without confirmar the already stored key is reused and the reply comes at once; a key
        // that was never stored has nothing to reuse, which gives ITEM_INEXISTENTE.
        assertTrue(call("guardar", "{chave:'senha',valor:'nova'}").getBoolean("success"));
        assertEquals("nova", read("senha"));
        assertEquals("ITEM_INEXISTENTE", errorCode(call("guardar", "{chave:'outra',valor:'x'}")));
    }

    @Test
    public void lerRejectsWhatCannotBeRead() throws Exception {
        assertEquals("ITEM_INEXISTENTE", errorCode(call("ler", "{chave:'senha'}")));
        store("senha", "segredo");
        // Drops the private half of the key made for "senha", so ler fails with BIO_ALTERADA
        // without a prompt, and the entry is then gone.
        AndroidKeyStoreProvider.enrolNewFingerprint();
        assertEquals("BIO_ALTERADA", errorCode(call("ler", "{chave:'senha'}")));
        assertFalse(exists("senha"));
    }

    @Test
    public void apagarDeletesOneEntry() throws Exception {
        store("senha", "segredo");
        store("pin", "1234");
        assertTrue(call("apagar", "{chave:'senha'}").getBoolean("success"));
        assertFalse(exists("senha"));
        assertTrue(exists("pin"));
        assertEquals("ITEM_INEXISTENTE", errorCode(call("ler", "{chave:'senha'}")));
        // A missing chave is rejected with COFRE_ERRO.
        assertEquals("COFRE_ERRO", errorCode(call("apagar", "{}")));
    }

    @Test
    public void apagarPrefixoDeletesOnlyThePrefixosEntries() throws Exception {
        store("x_1", "um");
        store("x_2", "dois");
        store("y_1", "outro");
        assertTrue(call("apagarPrefixo", "{prefixo:'x_'}").getBoolean("success"));
        assertFalse(exists("x_1"));
        assertFalse(exists("x_2"));
        assertEquals("outro", read("y_1"));
        // An empty prefix is rejected. A prefix that matches nothing still succeeds and leaves y_1
        // readable.
        assertEquals("COFRE_ERRO", errorCode(call("apagarPrefixo", "{prefixo:''}")));
        assertTrue(call("apagarPrefixo", "{prefixo:'y/'}").getBoolean("success"));
        assertEquals("outro", read("y_1"));
    }
}
