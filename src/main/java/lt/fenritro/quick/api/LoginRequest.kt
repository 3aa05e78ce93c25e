/*
 * Login body with email and password, plus a device name sent as device_name.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String,
)
