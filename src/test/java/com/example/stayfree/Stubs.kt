/*
 * Starts the stand-ins in stubs/ once for the whole test run and points the app's settings at them.
 */
package com.example.stayfree

import java.io.File

object Stubs {
    const val CODE = "K7Q2-M9PX"
    const val PASSWORD = "maple-42"

    /** The website's API: stubs/api_server.py, its data in stubs/api_data.json. */
    fun api() {
        if (System.getProperty("stayfree.api") == null) System.setProperty("stayfree.api", start("api_server.py"))
    }

    /** The upstream DNS resolvers: stubs/dns_server.py, its answers in stubs/dns_table.txt. */
    fun dns() {
        if (System.getProperty("stayfree.dns") == null) System.setProperty("stayfree.dns", start("dns_server.py"))
    }

    /** Runs a stand-in, ended with the run, and returns the first line it prints. */
    private fun start(script: String): String {
        val process = ProcessBuilder("python3", "stubs/$script").redirectError(File("target/$script.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        return process.inputStream.bufferedReader().readLine()
    }
}
