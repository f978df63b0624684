// Stand-in for the Flutter engine's plugin interface.
package io.flutter.embedding.engine.plugins

/**
 * Empty here; Flutter's FlutterPlugin declares onAttachedToEngine and onDetachedFromEngine.
 */
interface FlutterPlugin
