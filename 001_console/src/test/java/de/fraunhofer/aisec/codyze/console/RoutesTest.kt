/*
 * Tests the console's HTTP routes end to end on a ConsoleService built over a temporary folder
 * holding two C files. Each test first fetches that folder's component through the route and
 * decodes its translation units. It then queries the routes again with names and ids taken from
 * that answer, including the 404 answers and their JSON error bodies.
 */
package de.fraunhofer.aisec.codyze.console

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RoutesTest {
    @TempDir lateinit var dir: File

    private fun console(test: suspend ApplicationTestBuilder.(List<TranslationUnitInfo>) -> Unit) {
        // The subfolder must exist first, because writeText does not create missing parent
        // folders.
        File(dir, "lib").mkdir()
        File(dir, "lib/util.c").writeText("int one;\n")
        File(dir, "main.c").writeText("int main;\n")
        testApplication {
            application { consoleModule(ConsoleService(listOf(dir))) }
            // The component is looked up by the temporary folder's own name, which is the key
            // ConsoleService gives it.
            val body = client.get("/api/component/${dir.name}").bodyAsText()
            test(Json.decodeFromString<ComponentInfo>(body).translationUnits)
        }
    }

    private suspend fun ApplicationTestBuilder.assertNotFound(path: String, error: String) {
        val response = client.get(path)
        assertEquals(HttpStatusCode.NotFound, response.status)
        assertEquals("""{"error":"$error"}""", response.bodyAsText())
    }

    @Test
    fun componentListsItsTranslationUnitsOrAnswers404() = console { units ->
        assertEquals(listOf("lib/util.c", "main.c"), units.map { it.name })
        // Each id is derived from its file's distinct path, so the two files must give two
        // different ids.
        assertEquals(2, units.map { it.id }.toSet().size)
        assertNotFound("/api/component/nothing", "Component not found")
    }

    @Test
    fun translationUnitIsFoundByIdOrAnswers404() = console { units ->
        val unit = client.get("/api/component/${dir.name}/translation-unit/${units[1].id}").bodyAsText()
        // Units are sorted by path, so "lib/util.c" comes before "main.c" and index 1 is main.c
        // with its text "int main;\n".
        assertEquals("int main;\n", Json.decodeFromString<TranslationUnitInfo>(unit).code)
        assertNotFound("/api/component/${dir.name}/translation-unit/unknown", "Translation unit not found")
    }
}
