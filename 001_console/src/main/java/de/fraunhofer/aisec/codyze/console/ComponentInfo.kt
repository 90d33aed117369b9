package de.fraunhofer.aisec.codyze.console

import kotlinx.serialization.Serializable

/** An analysed source folder, named by the folder, with its translation units. */
@Serializable
data class ComponentInfo(val name: String, val translationUnits: List<TranslationUnitInfo>)
