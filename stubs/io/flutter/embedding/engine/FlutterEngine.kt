// Stand-in for Flutter's engine (a host that can't be had here): it holds the messenger that the
// app's channels and the Dart side share; it runs no Dart code.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
