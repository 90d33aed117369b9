/*
 * Sends the component that ConsoleService finds for the name parameter, or 400 when the parameter
 * is absent.
 */
package de.fraunhofer.aisec.codyze.console

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.componentRoute(service: ConsoleService) {
    val componentName = call.parameters["name"] ?: return call.respond(HttpStatusCode.BadRequest)

    val component = service.getComponent(componentName)
    if (component != null) {
        call.respond(component)
    } else {
        // Status is set before respond, so the error map is sent as 404.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(mapOf("error" to "Component not found"))
    }
}
