// Stand-in for a Flutter plugin's Android class (its package is not served): a plugin, nothing more.
package s1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class a_2 : FlutterPlugin
