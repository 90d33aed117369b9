package de.fraunhofer.aisec.codyze.console

import java.io.File
import java.util.UUID

/**
 * Serves the analysed source folders: each folder is one component, each regular file under it
 * one translation unit, whose id is a name-based UUID of its path.
 */
class ConsoleService(folders: List<File>) {
    private val components =
        folders.map { it.canonicalFile }.associate { folder ->
            val files = folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }
            val units = files.map {
                val id = UUID.nameUUIDFromBytes(it.path.toByteArray()).toString()
                TranslationUnitInfo(id, it.relativeTo(folder).path, it.readText())
            }
            folder.name to ComponentInfo(folder.name, units.toList())
        }

    fun getComponent(name: String): ComponentInfo? = components[name]

    fun getTranslationUnit(componentName: String, id: String): TranslationUnitInfo? =
        components[componentName]?.translationUnits?.find { it.id == id }
}
