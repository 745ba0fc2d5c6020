// Stand-in for Flutter's FlutterEngineGroup (Flutter's embedding is served by no registry here): makes plain engines.
package io.flutter.embedding.engine

import android.content.Context

class FlutterEngineGroup(context: Context) {
    fun createAndRunDefaultEngine(context: Context) = FlutterEngine(context)
}
