// Stand-in for the device's fingerprint sensor: Robolectric's ShadowBiometricPrompt drops the
// CryptoObject that the app authenticates, so an accepted finger would come back without it. This
// shadow keeps it and hands the same CryptoObject (and so the same Cipher) back on success. Tests
// play the finger with ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() and the
// errors with authenticateCurrentSessionWithError(code, message).
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class ShadowBiometricPromptWithCrypto extends ShadowBiometricPrompt {

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                        crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                callback.onAuthenticationError(code, message);
            }
        });
    }
}
