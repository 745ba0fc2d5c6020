// Stand-in for Flutter's FlutterEngine and its DartExecutor (Flutter's embedding is served by no registry here):
// no Dart runs; the executor's messenger carries the channel calls that the Dart side would make.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    fun destroy() {
        dartExecutor.binaryMessenger.handlers.clear()
    }

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
