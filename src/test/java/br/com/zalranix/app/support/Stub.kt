/*
 * Runs a Python script from stubs/ as a child process on a port chosen here, logging its output to
 * target/. The constructor returns only once that port accepts connections.
 */
package br.com.zalranix.app.support

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** One stand-in of stubs/ running on a free port of this machine until close(). */
class Stub(script: String, vararg args: String) : AutoCloseable {
    /**
     * Binding port 0 lets the OS pick a free port, which is then released for the script to bind.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    private val process = ProcessBuilder(listOf("python3", "stubs/$script", port.toString()) + args)
        .redirectErrorStream(true)
        .redirectOutput(File("target/$script.log"))
        .start()

    init {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms and fails once the process exits or 10 s pass.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stubs/$script did not start" }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
