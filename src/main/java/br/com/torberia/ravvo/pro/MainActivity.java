package br.com.torberia.ravvo.pro;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cofre nativo (biometria + Keystore).
        registerPlugin(RavvoBiometriaPlugin.class);
        // Registration must come before super.onCreate, which builds the Capacitor bridge.
        super.onCreate(savedInstanceState);
        // Android 13+: oculta a prévia/miniatura do app na tela de "Apps recentes"
        // direto no sistema.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false);
        }
    }

    @Override
    public void onPause() {
        // Versões antigas: bloqueia capturas/espelhamento e borra a prévia de "recentes".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Clearing on resume keeps FLAG_SECURE to the paused state, including the recents
            // snapshot, so captures still work in the foreground.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
