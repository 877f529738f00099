/*
 * Login reply where only status is required; data, message and database default to null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val status: String,
    val data: UserData? = null,
    val message: String? = null,
    val database: String? = null
)
