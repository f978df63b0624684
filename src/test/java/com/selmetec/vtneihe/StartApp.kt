package com.selmetec.vtneihe

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the host's part, run with
 * mvn -q test -Dtest=StartApp -Dconsent=true -Dcalls="fanhua/app_control getDeviceInfo"
 * Each call is "channel method key=value ...", calls separated by ';'.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = startApp(System.getProperty("consent") == "true").get()
        println("title: ${activity.title}")
        for (spec in System.getProperty("calls").orEmpty().split(';')) {
            val words = spec.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.size < 2) continue
            val arguments = words.drop(2).associate { word ->
                val text = word.substringAfter('=')
                word.substringBefore('=') to (text.toIntOrNull() ?: text.toBooleanStrictOrNull() ?: text)
            }
            println("${words[0]} ${words[1]} $arguments -> ${activity.send(words[0], words[1], arguments)}")
        }
    }
}
