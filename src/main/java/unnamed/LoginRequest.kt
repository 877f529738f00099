/*
 * Login payload of user, password and database, serialized with kotlinx.serialization.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val user: String,
    val password: String,
    val database: String
)
