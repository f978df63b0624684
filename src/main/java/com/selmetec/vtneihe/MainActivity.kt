/*
 * Hosts the Flutter UI and answers two method channels: image-tool calls go to a lazily created
 * ImageToolsHandler, and app-control calls return device, battery, storage and audio data, drive
 * interstitial ads, consent-gated analytics setup, a generated test tone and self-update.
 * Self-update runs in order: startUpdateDownload enqueues a DownloadManager job and registers a
 * completion receiver, the receiver checks the status, and installDownloadedApk verifies the
 * signing certificates before it opens the installer. If install permission is missing, that flow
 * pauses and onResume continues it. Tone playback shares the audioTrack field between the main
 * thread and one worker thread, and audioLock guards that field.
 */
package com.selmetec.vtneihe

import ads.fullscreen.AppStrings
import ads.fullscreen.ImageToolsHandler
import ads.fullscreen.InterstitialAdController
import ads.fullscreen.UmengInitializer
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import o2.i0_2
import p2.bb
import t1.d0_2
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class MainActivity : FlutterActivity() {
    private var imageToolsChannel: MethodChannel? = null
    private var imageToolsHandler: ImageToolsHandler? = null
    private var interstitialAdManager: InterstitialAdController? = null
    /**
     * Path of the APK from the latest startUpdateDownload call; each new download replaces it, so
     * only the newest file can be installed.
     */
    private var downloadedApkFile: File? = null
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Guards registerUmengPlugins; both configureFlutterEngine and the consent-preparation call
     * can reach it.
     */
    private var pluginsRegistered = false
    private var audioTrack: AudioTrack? = null
    /**
     * Id of the latest enqueued update download; -1 until the first enqueue. The receiver ignores
     * completions carrying any other id.
     */
    private var downloadId = -1L
    /**
     * Set when installDownloadedApk sends the user to the unknown-sources settings screen, and
     * cleared when onResume continues the install.
     */
    private var installAwaitingPermission = false
    /**
     * One worker thread, so tone generation jobs run one after another and never in parallel.
     */
    private val audioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Guards reads and writes of audioTrack between stopAudioTone on the caller thread and the
     * worker's cleanup.
     */
    private val audioLock = Any()

    /**
     * Adds plugins that are registered whatever the consent state; a failure in one does not stop
     * the rest, because registerPlugin swallows it.
     */
    private fun registerBasePlugins(flutterEngine: FlutterEngine) {
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, i0_2())
        registerPlugin(flutterEngine, d0_2())
        registerPlugin(flutterEngine, bb())
    }

    /**
     * Adds the consent-gated plugins at most once per activity; later calls return at once.
     */
    private fun registerUmengPlugins(flutterEngine: FlutterEngine) {
        if (pluginsRegistered) return
        registerPlugin(flutterEngine, k1.f_2())
        registerPlugin(flutterEngine, r1.a_2())
        registerPlugin(flutterEngine, s1.a_2())
        registerPlugin(flutterEngine, UmengCommonSdkPlugin())
        pluginsRegistered = true
    }

    /**
     * Creates and registers the download-completion receiver once; later calls keep the existing
     * instance, so one receiver serves every download.
     */
    private fun registerDownloadReceiver() {
        if (downloadReceiver != null) return
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val completedDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1L,
                )
                // DownloadManager broadcasts completion for every download; matching the stored id
                // keeps this receiver to the latest update package.
                if (completedDownloadId != downloadId) return
                if (isDownloadSuccessful(completedDownloadId)) {
                    installDownloadedApk()
                } else {
                    Toast.makeText(
                        context,
                        "更新包下载失败，请稍后重试",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only the system's
        // own broadcasts reach it; older versions take the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * Swallows any exception from adding a plugin, so one plugin that fails to attach cannot abort
     * engine configuration.
     */
    private fun registerPlugin(flutterEngine: FlutterEngine, plugin: FlutterPlugin) {
        try {
            flutterEngine.plugins.add(plugin)
        } catch (_: Exception) {
        }
    }

    /**
     * Consent-gated plugins are added here only when consent was already stored; otherwise they
     * are added later by prepareUmengAnalyticsInitialization.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerBasePlugins(flutterEngine)
        if (isPrivacyAgreed()) {
            registerUmengPlugins(flutterEngine)
        }
        scheduleTitleRefresh()

        val imageToolsCh = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selmetec.vtneihe/image_tools",
        )
        imageToolsCh.setMethodCallHandler { call, result ->
            handleImageToolsCall(call, result)
        }
        // Kept so onDestroy can detach the handler.
        imageToolsChannel = imageToolsCh

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "fanhua/app_control",
        ).setMethodCallHandler { call, result ->
            handleAppControlCall(flutterEngine, call, result)
        }
    }

    private fun handleImageToolsCall(call: MethodCall, result: MethodChannel.Result) {
        // The handler is built on the first image-tools call and reused, so its state lasts across
        // calls until onDestroy disposes it.
        val handler = imageToolsHandler ?: ImageToolsHandler(this).also {
            imageToolsHandler = it
        }
        handler.handle(call, result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleTitleRefresh()
    }

    override fun onResume() {
        super.onResume()
        scheduleTitleRefresh()
        // An update held back for install permission is installed once the user returns with it.
        if (installAwaitingPermission && packageManager.canRequestPackageInstalls()) {
            installAwaitingPermission = false
            installDownloadedApk()
        }
    }

    override fun onDestroy() {
        // The channel handler is detached before the handler is disposed, so no call can reach a
        // disposed handler.
        imageToolsChannel?.setMethodCallHandler(null)
        imageToolsChannel = null
        imageToolsHandler?.dispose()
        imageToolsHandler = null
        interstitialAdManager?.cancel()
        interstitialAdManager = null
        // runCatching absorbs the exception unregisterReceiver throws if the receiver is no longer
        // registered.
        downloadReceiver?.let { receiver ->
            runCatching { unregisterReceiver(receiver) }
        }
        downloadReceiver = null
        // The tone is stopped before the executor shuts down; shutdown does not interrupt a
        // running job, so a playing loop ends once its track leaves the playing state.
        stopAudioTone()
        audioExecutor.shutdown()
        super.onDestroy()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // The image tools handler gets the first chance at the result; if it was never created,
        // the comparison with true is false and the result goes to super.
        val handled = imageToolsHandler?.handleActivityResult(
            requestCode,
            resultCode,
            data,
        ) == true
        if (handled) return

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateTitle() {
        // Reads the app-name resource; if it is blank after trimming, a fixed literal is used
        // instead, and the same value also labels the recents entry.
        val title = getString(AppStrings.appName).trim().ifEmpty { "VT内核" }
        this.title = title
        setTaskDescription(ActivityManager.TaskDescription(title))
    }

    /**
     * Applies the title now, again after the decor view's queued messages run, and at 500 ms and
     * 1500 ms; each pass re-reads the resource, and the last pass sets the final value.
     */
    private fun scheduleTitleRefresh() {
        updateTitle()
        window.decorView.post { updateTitle() }
        window.decorView.postDelayed({ updateTitle() }, 500)
        window.decorView.postDelayed({ updateTitle() }, 1_500)
    }

    /**
     * Returns false without enqueuing when the URL is not http or https (case-insensitive) or the
     * app-specific external downloads directory is unavailable; exceptions from DownloadManager go
     * to the caller.
     */
    private fun startUpdateDownload(downloadUrl: String): Boolean {
        val uri = Uri.parse(downloadUrl)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return false

        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // The millisecond timestamp gives each download its own file name, so a new download never
        // writes into an earlier file.
        val apkFile = File(downloadDir, "fanhua_update_${System.currentTimeMillis()}.apk")
        downloadedApkFile = apkFile

        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setDestinationUri(Uri.fromFile(apkFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)
        // The receiver is registered after enqueue; the download id is already stored, so the id
        // check in onReceive recognises this download.
        registerDownloadReceiver()
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Returns false when the id has no row or the status column is missing; any status other than
     * successful, including pending or running, also gives false.
     */
    private fun isDownloadSuccessful(id: Long): Boolean {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        manager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex < 0) return false
            return cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    /**
     * Runs its checks in order: the file exists, its signers match, and install permission is
     * granted. Only then does it open the system installer; each failed check shows a toast and
     * returns.
     */
    private fun installDownloadedApk() {
        val apkFile = downloadedApkFile ?: return
        if (!apkFile.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // A package that fails verification is deleted, so a later resume cannot install it.
        if (!hasMatchingSignature(apkFile)) {
            runCatching { apkFile.delete() }
            Toast.makeText(this, "更新包校验失败，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // Without install permission the user is sent to settings and the method returns.
        // Installation is attempted again when the activity resumes with the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Toast.makeText(
                this,
                "请允许安装未知来源应用后继续更新",
                Toast.LENGTH_LONG,
            ).show()
            installAwaitingPermission = true
            startActivity(intent)
            return
        }

        // The authority must match a FileProvider declared for this app, or getUriForFile throws;
        // the content URI plus FLAG_GRANT_READ_URI_PERMISSION lets the installer read a file in
        // app storage.
        val apkUri = FileProvider.getUriForFile(
            this,
            "com.selmetec.vtneihe.update.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    /**
     * Accepts the archive only if its package name equals this app's and every certificate of the
     * installed app appears in the archive's set; an unparsable archive or any exception gives
     * false.
     */
    private fun hasMatchingSignature(apkFile: File): Boolean {
        return try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val archiveInfo = packageManager.getPackageArchiveInfo(apkFile.path, flags)
                ?: return false
            if (archiveInfo.packageName != packageName) return false
            val installedInfo = packageManager.getPackageInfo(packageName, flags)
            val installedSigners = signerSet(installedInfo, false)
            val archiveSigners = signerSet(archiveInfo, true)
            // The installed set must be non-empty, or containsAll would pass vacuously for any
            // archive.
            installedSigners.isNotEmpty() && archiveSigners.containsAll(installedSigners)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds a set of signatures as character strings. For the archive with a single signer, the
     * signing history is used, so a package signed with a rotated key still contains the installed
     * app's older certificate; with multiple signers, or for the installed app, only the current
     * signers are used.
     */
    private fun signerSet(info: PackageInfo, includeHistory: Boolean): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            if (includeHistory && signingInfo != null && !signingInfo.hasMultipleSigners()) {
                signingInfo.signingCertificateHistory
            } else {
                signingInfo?.apkContentsSigners
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        return signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    }

    /**
     * Dispatches app-control calls by method name; each branch answers the result exactly once,
     * and names it does not know get notImplemented.
     */
    private fun handleAppControlCall(
        flutterEngine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "getBatteryStatus" -> result.success(getBatteryStatus())
            "getStorageInfo" -> result.success(getStorageInfo())
            "getDeviceInfo" -> result.success(getDeviceInfo())
            "getAudioOutputInfo" -> result.success(getAudioOutputInfo())
            "getAppBuildNumber" -> {
                // The build number is a fixed string in this code, not read from the package info.
                result.success("489")
            }
            "loadInterstitialAd" -> {
                // The controller is created on the first load and receives a lambda, so it can
                // re-check consent itself instead of receiving a value fixed at creation.
                val manager = interstitialAdManager ?: InterstitialAdController(this) {
                    isPrivacyAgreed()
                }.also { interstitialAdManager = it }
                val requestId = call.argument<String>("requestId").orEmpty()
                val codeId = call.argument<String>("codeId").orEmpty()
                // Mediation is on unless the caller explicitly passes false.
                val useMediation = call.argument<Boolean>("useMediation") ?: true
                manager.load(requestId, codeId, useMediation, result)
            }
            "showInterstitialAd" -> {
                val manager = interstitialAdManager
                if (manager == null) {
                    // Showing before any load reports "unavailable" instead of an error.
                    result.success("unavailable")
                } else {
                    manager.show(call.argument<String>("requestId").orEmpty(), result)
                }
            }
            "cancelInterstitialAd" -> {
                // Cancelling always answers null, even when no controller exists or the id is
                // unknown.
                interstitialAdManager?.cancelRequest(
                    call.argument<String>("requestId").orEmpty(),
                )
                result.success(null)
            }
            "downloadUpdatePackage" -> {
                // An empty or missing URL answers false, the same as a non-http scheme that
                // startUpdateDownload rejects; only thrown exceptions become a
                // download_update_failed error.
                val downloadUrl = call.argument<String>("url")?.trim().orEmpty()
                if (downloadUrl.isEmpty()) {
                    result.success(false)
                    return
                }
                try {
                    result.success(startUpdateDownload(downloadUrl))
                } catch (error: Exception) {
                    result.error("download_update_failed", error.message, null)
                }
            }
            "openExternalUrl" -> {
                // Any exception from parsing or launching, such as no app being able to handle the
                // URL, is answered with false.
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                    return
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            "prepareUmengAnalyticsInitialization" -> {
                // Initialization is refused with an error until consent is stored; once it is, the
                // plugins are added (at most once) before the initializer runs.
                if (!isPrivacyAgreed()) {
                    result.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null,
                    )
                } else {
                    registerUmengPlugins(flutterEngine)
                    UmengInitializer.initialize(this)
                    result.success(null)
                }
            }
            "moveTaskToBackground" -> {
                // A finishing or destroyed activity answers false instead of moving the task.
                if (isFinishing || isDestroyed) {
                    result.success(false)
                } else {
                    try {
                        result.success(moveTaskToBack(true))
                    } catch (_: Exception) {
                        result.error("move_task_failed", "返回桌面失败，请重试", null)
                    }
                }
            }
            "startAudioTone" -> {
                // Missing arguments default to 440 Hz and 2000 ms, and values are clamped, so a
                // request for 100 Hz plays 200 Hz and 9000 ms plays 5000 ms.
                val frequency = (call.argument<Int>("frequency") ?: 440).coerceIn(200, 2000)
                val duration = (call.argument<Int>("durationMs") ?: 2000).coerceIn(500, 5000)
                result.success(startAudioTone(frequency, duration))
            }
            "stopAudioTone" -> {
                stopAudioTone()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Reads the preferences file name and "flutter." key prefix used by the Flutter
     * shared_preferences plugin, so a value the Dart side saves under privacy_consent_agreed is
     * read here; it defaults to false.
     */
    private fun isPrivacyAgreed(): Boolean {
        return getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.privacy_consent_agreed", false)
    }

    private fun getBatteryStatus(): Map<String, Any> {
        // Registering a null receiver only returns the sticky battery broadcast and leaves nothing
        // registered; a null intent falls back to the defaults below.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val health = intent?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val voltage = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
        val temperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val currentMicroAmp = batteryManager.getIntProperty(
            BatteryManager.BATTERY_PROPERTY_CURRENT_NOW,
        )

        // Level is scaled to a percentage, so level 45 on scale 50 gives 90; temperature is
        // reported in tenths of a degree, so 315 becomes 31.5 °C.
        return mapOf(
            "level" to if (scale > 0) (level * 100 / scale).coerceIn(0, 100) else 0,
            "status" to batteryStatusText(status),
            "health" to batteryHealthText(health),
            "plugged" to batteryPluggedText(plugged),
            "voltageMv" to voltage,
            "temperatureC" to temperature / 10.0,
            "currentMa" to if (currentMicroAmp == Int.MIN_VALUE) {
                0
            } else {
                abs(currentMicroAmp / 1_000)
            },
        )
    }

    /**
     * Totals come from the internal data partition; usedBytes is floored at 0, and appDataBytes
     * sums files and cache recursively.
     */
    private fun getStorageInfo(): Map<String, Any> {
        val dataStat = StatFs(Environment.getDataDirectory().path)
        val total = dataStat.totalBytes
        val available = dataStat.availableBytes
        return mapOf(
            "totalBytes" to total,
            "availableBytes" to available,
            "usedBytes" to (total - available).coerceAtLeast(0),
            "appDataBytes" to (directorySize(filesDir) + directorySize(cacheDir)),
        )
    }

    private fun getDeviceInfo(): Map<String, Any> {
        val metrics = resources.displayMetrics
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
        return mapOf(
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "board" to Build.BOARD,
            "osVersion" to "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
            "sdkInt" to Build.VERSION.SDK_INT,
            "cpuAbi" to abi,
            "screenWidth" to metrics.widthPixels,
            "screenHeight" to metrics.heightPixels,
            "density" to metrics.density,
            "totalMemoryBytes" to memoryInfo.totalMem,
            "connectionType" to "本机设备",
        )
    }

    /**
     * Any previous tone is stopped first, so only one track is held at a time. The method returns
     * true once the job is queued, before playback starts, and false only when the platform
     * reports no usable buffer size.
     */
    private fun startAudioTone(frequency: Int, durationMs: Int): Boolean {
        stopAudioTone()
        val sampleRate = 44_100
        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val minBufferBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
        if (minBufferBytes <= 0) return false

        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(encoding)
                    .setChannelMask(channelConfig)
                    .build(),
            )
            .setBufferSizeInBytes(max(minBufferBytes, sampleRate / 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        synchronized(audioLock) {
            // The track is published under the lock before the job starts, so stopAudioTone can
            // reach it at any time.
            audioTrack = track
        }

        // Generates a sine tone in chunks until the duration is reached or playback is stopped.
        audioExecutor.execute {
            try {
                // With 2000 ms at 44100 Hz the target is 88200 samples, written in chunks of 11025
                // samples (a quarter second), which is 8 writes.
                val targetSamples = sampleRate * durationMs / 1_000
                val bufferSamples = min(sampleRate / 4, targetSamples)
                val buffer = ShortArray(bufferSamples)
                track.play()

                var generatedSamples = 0
                // The loop also ends when stopAudioTone stops the track, because the play state
                // then leaves PLAYSTATE_PLAYING.
                while (generatedSamples < targetSamples && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    val count = min(bufferSamples, targetSamples - generatedSamples)
                    for (index in 0 until count) {
                        val time = (generatedSamples + index).toDouble() / sampleRate
                        val tone = sin(2.0 * PI * frequency * time)
                        // The sample index carries over between chunks, so the phase stays
                        // continuous; amplitude is 0.28 of full scale, about 9174.
                        buffer[index] = (tone * Short.MAX_VALUE * 0.28).toInt().toShort()
                    }
                    val written = track.write(buffer, 0, count)
                    if (written < 0) break
                    generatedSamples += written
                }
            } catch (_: Exception) {
            } finally {
                synchronized(audioLock) {
                    // The field is cleared only if it still holds this track, so cleanup from an
                    // old job cannot erase a newer tone's track.
                    if (audioTrack === track) audioTrack = null
                }
                try {
                    track.stop()
                } catch (_: Exception) {
                }
                track.release()
            }
        }
        return true
    }

    /**
     * Stops and releases the current track under the lock and clears the field; stop errors are
     * ignored, and calling it with no tone playing does nothing.
     */
    private fun stopAudioTone() {
        synchronized(audioLock) {
            try {
                audioTrack?.stop()
            } catch (_: Exception) {
            }
            audioTrack?.release()
            audioTrack = null
        }
    }

    /**
     * Volume values are steps of the music stream, not percentages.
     */
    private fun getAudioOutputInfo(): Map<String, Any> {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return mapOf(
            "volume" to audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
            "maxVolume" to audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            "speakerphoneOn" to audioManager.isSpeakerphoneOn,
        )
    }

    /**
     * Status codes not listed, including the -1 default for a missing intent, map to the unknown
     * label.
     */
    private fun batteryStatusText(status: Int): String {
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "充电中"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "放电中"
            BatteryManager.BATTERY_STATUS_FULL -> "已充满"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "未充电"
            else -> "未知"
        }
    }

    /**
     * Health codes other than the four listed, such as cold or unspecified failure, fall back to
     * the unknown label.
     */
    private fun batteryHealthText(health: Int): String {
        return when (health) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "良好"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "过热"
            BatteryManager.BATTERY_HEALTH_DEAD -> "异常"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "电压异常"
            else -> "未知"
        }
    }

    /**
     * Zero or any unlisted plug type, such as dock, maps to the not-connected label.
     */
    private fun batteryPluggedText(plugged: Int): String {
        return when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> "交流电"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "无线充电"
            else -> "未连接电源"
        }
    }

    /**
     * Sums the lengths of all regular files beneath the directory; a missing directory or any
     * exception while walking gives 0.
     */
    private fun directorySize(directory: File): Long {
        if (!directory.exists()) return 0
        return try {
            directory.walk()
                .filter { it.isFile }
                .sumOf { it.length() }
        } catch (_: Exception) {
            0
        }
    }
}
