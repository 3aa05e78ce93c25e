package lt.fenritro.quick.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One planned follow-up per lead: a later upsert for the same lead replaces it. fuDate is
 * "YYYY-MM-DD" in the device's zone.
 */
@Entity(tableName = "follow_ups")
data class FollowUp(
    @PrimaryKey val leadId: Int,
    val fuDate: String,
    val smsTemplateUsed: String? = null,
    val reminderEnabled: Boolean = false,
)
