package de.fraunhofer.aisec.codyze.console

import kotlinx.serialization.Serializable

/** A constructor argument of a concept: its name and its type. */
@Serializable
data class ConstructorInfo(val name: String, val type: String)
