// Stand-in for a Flutter plugin's Android class (its package is not served): a plugin, nothing more.
package o2

import io.flutter.embedding.engine.plugins.FlutterPlugin

class i0_2 : FlutterPlugin
