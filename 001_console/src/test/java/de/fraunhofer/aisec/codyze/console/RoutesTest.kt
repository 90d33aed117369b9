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

    private fun console(test: suspend ApplicationTestBuilder.() -> Unit) {
        File(dir, "main.c").writeText("int main() { return 0; }\n")
        File(dir, "lib").mkdir()
        File(dir, "lib/util.c").writeText("int one() { return 1; }\n")
        testApplication {
            application { consoleModule(ConsoleService(listOf(dir))) }
            test()
        }
    }

    private suspend fun ApplicationTestBuilder.component(): ComponentInfo =
        Json.decodeFromString(client.get("/api/component/${dir.name}").bodyAsText())

    @Test
    fun componentListsItsTranslationUnitsOrAnswers404() = console {
        val units = component().translationUnits
        assertEquals(listOf("lib/util.c", "main.c"), units.map { it.name })
        assertEquals(2, units.map { it.id }.toSet().size)

        val missing = client.get("/api/component/nothing")
        assertEquals(HttpStatusCode.NotFound, missing.status)
        assertEquals("""{"error":"Component not found"}""", missing.bodyAsText())
    }

    @Test
    fun translationUnitIsFoundByIdOrAnswers404() = console {
        val id = component().translationUnits.single { it.name == "main.c" }.id
        val unit = client.get("/api/component/${dir.name}/translation-unit/$id")
        assertEquals("int main() { return 0; }\n", Json.decodeFromString<TranslationUnitInfo>(unit.bodyAsText()).code)

        val missing = client.get("/api/component/${dir.name}/translation-unit/unknown")
        assertEquals(HttpStatusCode.NotFound, missing.status)
        assertEquals("""{"error":"Translation unit not found"}""", missing.bodyAsText())
    }
}
