/*
 * Carries one user's fields as a kotlinx-serializable value.
 */
package unnamed

import kotlinx.serialization.Serializable

/**
 * Decoding may omit database, which then defaults to null.
 */
@Serializable
data class UserData(
    val USU_ID: String,
    val USU_NOMBRE: String,
    val USU_ESTADO: String,
    val USU_PER_NOM_PERFIL: String,
    val database: String? = null,
)
