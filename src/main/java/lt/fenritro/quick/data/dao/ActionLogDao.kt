/*
 * Room queue of actions taken on leads: insert appends a row, unsynced returns unsent rows oldest
 * first, and markSynced flags the ids it was given so later unsynced calls skip them.
 */
package lt.fenritro.quick.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import lt.fenritro.quick.data.entity.ActionLogEntity

@Dao
interface ActionLogDao {
    @Insert
    suspend fun insert(log: ActionLogEntity): Long

    @Query("SELECT * FROM action_logs WHERE synced = 0 ORDER BY timestamp ASC")
    suspend fun unsynced(): List<ActionLogEntity>

    @Query("UPDATE action_logs SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)
}
