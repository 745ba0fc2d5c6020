// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is served by no registry here): keeps each channel's
// handler, and lets the Dart side, played by a test or a run, deliver a MethodCall on a channel by its name.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on channel $channel")
        handler.onMethodCall(call, result)
    }
}
