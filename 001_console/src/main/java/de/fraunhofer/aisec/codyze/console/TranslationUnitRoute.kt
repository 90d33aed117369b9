/*
 * Sends the translation unit that ConsoleService finds by component name and id from the route; a
 * missing parameter answers 400.
 */
package de.fraunhofer.aisec.codyze.console

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.translationUnitRoute(service: ConsoleService) {
    val componentName =
        call.parameters["component_name"]
            ?: return call.respond(HttpStatusCode.BadRequest)
    val id = call.parameters["id"] ?: return call.respond(HttpStatusCode.BadRequest)

    val tu = service.getTranslationUnit(componentName, id)
    if (tu != null) {
        call.respond(tu)
    } else {
        // Set beforehand so the error body goes out with 404 instead of 200.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(mapOf("error" to "Translation unit not found"))
    }
}
