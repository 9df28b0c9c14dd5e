/*
 * Runs a JDK HttpServer on a free loopback port and answers from bodies registered with serve.
 * Each request is recorded before it is answered, with header names lowercased and only the first
 * value kept. Unknown paths get 404, and a Range header gets 206 with that inclusive byte slice,
 * e.g. bytes=0-9 returns ten bytes.
 */
package site.cymetor

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** HTTP server on 127.0.0.1 for the tests: serves the bodies it is given, honours Range and HEAD. */
class TestServer : AutoCloseable {
    class Request(val method: String, val path: String, val headers: Map<String, String>)

    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val bodies = mutableMapOf<String, Pair<ByteArray, String>>()
    /**
     * Written on the server's threads and read by tests, hence a copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<Request>()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(Request(exchange.requestMethod, path,
                exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }))
            val (body, type) = bodies[path] ?: (ByteArray(0) to "")
            val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
            val (status, part) = when {
                path !in bodies -> 404 to body
                range != null -> 206 to body.copyOfRange(range[0].toInt(), range[1].toInt() + 1)
                else -> 200 to body
            }
            if (type.isNotEmpty()) exchange.responseHeaders.add("Content-Type", type)
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.add("Content-Length", part.size.toString())
                exchange.sendResponseHeaders(status, -1)
            } else {
                // A length of -1 sends no body, which is used when the part is empty.
                exchange.sendResponseHeaders(status, if (part.isEmpty()) -1 else part.size.toLong())
                exchange.responseBody.write(part)
            }
            exchange.close()
        }
        server.start()
    }

    fun serve(path: String, body: ByteArray, type: String = "application/octet-stream") {
        bodies[path] = body to type
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
