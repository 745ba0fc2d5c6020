// Stand-in for Flutter's MethodCall (Flutter's embedding is served by no registry here).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
