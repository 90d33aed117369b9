/*
 * Serializable record pairing a concept name with its constructor descriptions.
 */
package de.fraunhofer.aisec.codyze.console

import kotlinx.serialization.Serializable

@Serializable
data class ConceptInfo(val conceptName: String, val constructorInfo: List<ConstructorInfo>)
