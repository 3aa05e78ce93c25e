package lt.fenritro.quick.appcompat

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import lt.fenritro.quick.AppTestBase

internal fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

internal fun Activity.click(id: Int) = view<View>(id).performClick()

internal fun Activity.text(id: Int) = view<TextView>(id).text.toString()

/**
 * Answers in the stand-in's place, on its port, with reply(n) to the n-th request, for replies the
 * stand-in never gives; [block] gets the request bodies received. The stand-in is back afterwards.
 */
internal fun AppTestBase.inPlaceOfStandIn(reply: (Int) -> Pair<Int, String>, block: (List<String>) -> Unit) {
    val port = stub.port
    val bodies = Collections.synchronizedList(ArrayList<String>())
    stub.stop()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    server.createContext("/") { ex ->
        bodies += ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, body) = reply(bodies.size - 1)
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    try {
        block(bodies)
    } finally {
        server.stop(0)
        stub.start(port)
    }
}

/** A sync cut off after its first page: page 1 of 2 holds lead 1 alone, then the server fails. */
internal fun AppTestBase.syncCutOffAfterFirstPage(block: () -> Unit) = inPlaceOfStandIn({
    if (it == 0) 200 to """{"data":[{"id":1,"business_name":"Kirpykla Žirklės"}],"meta":{"last_page":2,"synced_at":"${Instant.now()}"}}"""
    else 500 to """{"message":"Server Error"}"""
}) { block() }
