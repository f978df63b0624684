// Stand-in for the Flutter engine's messenger: routes a call sent on a channel's name to the
// handler set on that channel and hands the reply to a Result (the Dart side's part).
package io.flutter.plugin.common

/**
 * A class here; Flutter's BinaryMessenger is an interface.
 */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
