package com.allelia.care.novo_care_app;

import androidx.annotation.NonNull;

import com.health.bridge.health_bridge.HealthBridgePlugin;
import com.mirelor.mini.native_implementation.NativeImplementationPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's one activity. Its Flutter engine gets the app's own plugin (channel
 * "native_implementation") and the health plugin (channel "health_bridge").
 */
public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new NativeImplementationPlugin());
        flutterEngine.getPlugins().add(new HealthBridgePlugin());
    }
}
