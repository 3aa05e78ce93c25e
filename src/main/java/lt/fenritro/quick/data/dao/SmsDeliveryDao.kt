/*
 * Room access to the SMS send log. insert records each send, recent feeds a live list of the
 * newest entries, and unsynced then markSynced form the same upload queue as action_logs.
 */
package lt.fenritro.quick.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import lt.fenritro.quick.data.entity.SmsDeliveryEntity

@Dao
interface SmsDeliveryDao {
    @Insert
    suspend fun insert(item: SmsDeliveryEntity): Long

    /**
     * Only the newest 200 rows are emitted, and older rows stay in the table.
     */
    @Query("SELECT * FROM sms_delivery ORDER BY timestamp DESC LIMIT 200")
    fun recent(): Flow<List<SmsDeliveryEntity>>

    @Query("SELECT * FROM sms_delivery WHERE synced = 0 ORDER BY timestamp ASC")
    suspend fun unsynced(): List<SmsDeliveryEntity>

    @Query("UPDATE sms_delivery SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    /**
     * Changes only status and leaves synced as it is.
     */
    @Query("UPDATE sms_delivery SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)
}
