/*
 * Row of action_logs recording one action on a lead. timestamp is epoch milliseconds at
 * construction, and synced starts false until markSynced sets it.
 */
package lt.fenritro.quick.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "action_logs")
data class ActionLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val leadId: Int,
    val actionType: String,
    val timestamp: Long = System.currentTimeMillis(),
    val synced: Boolean = false,
    val note: String? = null
)
