// Stand-in for the Flutter engine: a plugin registry and the Dart side's messenger, no Dart VM.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val plugins = PluginRegistry()
    val dartExecutor = DartExecutor()

    /** Keeps each plugin class once. */
    class PluginRegistry {
        private val added = linkedMapOf<Class<out FlutterPlugin>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            // Never calls onAttachedToEngine, which Flutter calls when it adds a plugin.
            added.putIfAbsent(plugin.javaClass, plugin)
        }

        fun has(pluginClass: Class<out FlutterPlugin>): Boolean = pluginClass in added
    }

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
