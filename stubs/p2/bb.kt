// Stand-in for a Flutter plugin's Android class (its package is not served): a plugin, nothing more.
package p2

import io.flutter.embedding.engine.plugins.FlutterPlugin

class bb : FlutterPlugin
