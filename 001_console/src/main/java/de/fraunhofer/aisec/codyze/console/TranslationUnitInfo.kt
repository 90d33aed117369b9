package de.fraunhofer.aisec.codyze.console

import kotlinx.serialization.Serializable

/** One source file of a component: its stable id, its path in the component and its code. */
@Serializable
data class TranslationUnitInfo(val id: String, val name: String, val code: String)
