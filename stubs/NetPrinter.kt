package stubs

import java.net.ServerSocket

/**
 * Stand-in for a network (TCP, ESC/POS) thermal printer: listens on 127.0.0.1 at the port given as
 * the first argument (9100 if none) and prints, in hex, the bytes each connection sends.
 */
fun main(args: Array<String>) {
    val server = ServerSocket(args.firstOrNull()?.toInt() ?: 9100, 50, java.net.InetAddress.getLoopbackAddress())
    println("Network printer stand-in listening on 127.0.0.1:${server.localPort}")
    while (true) {
        server.accept().use { client ->
            println("connection from ${client.remoteSocketAddress}")
            val buffer = ByteArray(4096)
            while (true) {
                val n = client.getInputStream().read(buffer)
                if (n < 0) break
                println(buffer.copyOf(n).joinToString(" ") { "%02x".format(it) })
            }
            println("connection closed")
        }
    }
}
