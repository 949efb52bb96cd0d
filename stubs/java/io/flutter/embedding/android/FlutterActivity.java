// Stand-in for Flutter's Android embedding (not served): the host activity with only the members
// that this app calls. It makes a FlutterEngine in onCreate and hands it to configureFlutterEngine,
// where the app registers its platform channels; no Dart code runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's activity, no FlutterView is created or attached here.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // No generated plugins are registered by the stand-in.
    }
}
