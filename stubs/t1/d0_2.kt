// Stand-in for a Flutter plugin's Android class (its package is not served): a plugin, nothing more.
package t1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class d0_2 : FlutterPlugin
