// Stand-in for the Flutter engine's FlutterActivity, a host that no reachable registry serves:
// it creates a FlutterEngine in onCreate, hands it to configureFlutterEngine and keeps it for callers.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's FlutterActivity, no FlutterView is attached and the engine is never
        // destroyed.
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
