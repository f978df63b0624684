// Stand-in for a Flutter plugin's Android class (its package is not served): a plugin, nothing more.
package k1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class f_2 : FlutterPlugin
