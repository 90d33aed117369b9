package de.fraunhofer.aisec.codyze.console

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File

/** Installs JSON content negotiation and the console's routes on [service]. */
fun Application.consoleModule(service: ConsoleService) {
    install(ContentNegotiation) { json() }
    routing {
        get("/api/component/{name}") { componentRoute(service) }
        get("/api/component/{component_name}/translation-unit/{id}") { translationUnitRoute(service) }
    }
}

/** Serves the source folders named as arguments on port 8080. */
fun main(args: Array<String>) {
    val service = ConsoleService(args.map(::File))
    embeddedServer(Netty, port = 8080) { consoleModule(service) }.start(wait = true)
}
