/*
 * Row of sms_delivery for one message sent to a lead's phone. status is free text that
 * updateStatus can change, and synced starts false until markSynced sets it.
 */
package lt.fenritro.quick.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sms_delivery")
data class SmsDeliveryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val leadId: Int,
    val phone: String,
    val body: String,
    val status: String,
    val timestamp: Long = System.currentTimeMillis(),
    val synced: Boolean = false
)
