// Stand-in for a Flutter plugin's Android class (its package is not served): a plugin, nothing more.
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin
