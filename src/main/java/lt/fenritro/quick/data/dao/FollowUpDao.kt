/*
 * Room access for follow-ups. Its single insert replaces any row with the same lead id, so it acts
 * as an upsert.
 */
package lt.fenritro.quick.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import lt.fenritro.quick.data.entity.FollowUp

@Dao
interface FollowUpDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: FollowUp)
}
