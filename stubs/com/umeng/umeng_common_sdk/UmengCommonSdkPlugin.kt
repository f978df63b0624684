// Stand-in for a Flutter plugin's Android class (its package is not served): a plugin, nothing more.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin
