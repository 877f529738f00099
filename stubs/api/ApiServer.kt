// Stand-in for the company's API, for runs and tests on this machine: answers the app's two calls,
// POST /api/auth/login and POST /api/gps/add, from the users of each database in users.json and
// the points it stores in memory. Start: see the README.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ApiServer(port: Int = 5170, usersFile: File = File("stubs/api/users.json")) {
    private val users = Json.parseToJsonElement(usersFile.readText()).jsonObject
    private val points = mutableMapOf<String, MutableList<JsonObject>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/auth/login") { answer(it, ::login) }
        server.createContext("/api/gps/add") { answer(it, ::addPoint) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The points stored in a database, in the order they came. */
    fun points(database: String): List<JsonObject> = synchronized(points) { points[database].orEmpty().toList() }

    private fun login(body: JsonObject): Pair<Int, JsonObject> {
        val database = body.text("database") ?: ""
        val databaseUsers = users[database]?.jsonArray
            ?: return 404 to error("Base de datos desconocida: $database")
        val user = databaseUsers.map { it.jsonObject }.firstOrNull {
            it.text("USU_ID") == body.text("user") && it.text("password") == body.text("password")
        } ?: return 401 to error("Usuario o contraseña incorrectos")
        return 200 to buildJsonObject {
            put("status", "success")
            put("data", JsonObject(user - "password"))
            put("database", database)
        }
    }

    private fun addPoint(body: JsonObject): Pair<Int, JsonObject> {
        val database = body.text("state") ?: ""
        if (database !in users) return 404 to error("Base de datos desconocida: $database")
        val latLon = body.text("coordenadas")?.split(",")?.map { it.trim().toDoubleOrNull() }
        if (latLon?.size != 2 || null in latLon) return 400 to error("Coordenadas no válidas: ${body.text("coordenadas")}")
        val point = synchronized(points) {
            val stored = points.getOrPut(database) { mutableListOf() }
            buildJsonObject {
                put("gps_idx", stored.size + 1)
                put("gps_latlong", latLon.joinToString(","))
                put("gps_descripcion", body.text("descripcion") ?: "")
                put("gps_estado", body.text("estado") ?: "")
            }.also { stored += it }
        }
        return 200 to buildJsonObject {
            put("status", "success")
            put("message", "Punto GPS ${point.text("gps_idx")} registrado")
            put("data", point)
            put("database", database)
        }
    }

    private fun answer(exchange: HttpExchange, handle: (JsonObject) -> Pair<Int, JsonObject>) {
        val (code, json) = if (exchange.requestMethod != "POST") {
            405 to error("Método no permitido")
        } else {
            runCatching { Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject }
                .map(handle).getOrElse { 400 to error("Petición no válida") }
        }
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = buildJsonObject {
        put("status", "error")
        put("message", message)
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content
}

fun main(args: Array<String>) {
    val server = ApiServer(args.firstOrNull()?.toInt() ?: 5170).start()
    println("API stand-in listening on ${server.url}")
}
