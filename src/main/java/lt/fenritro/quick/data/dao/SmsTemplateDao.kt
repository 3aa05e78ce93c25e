/*
 * Room access to SMS templates, in the same shape as the email template DAO. all is a title-sorted
 * Flow, findByServerId returns one match or null, upsert replaces on id conflict, and delete works
 * by local id.
 */
package lt.fenritro.quick.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import lt.fenritro.quick.data.entity.SmsTemplateEntity

@Dao
interface SmsTemplateDao {
    @Query("SELECT * FROM sms_templates ORDER BY title ASC")
    fun all(): Flow<List<SmsTemplateEntity>>

    @Query("SELECT * FROM sms_templates WHERE serverId = :serverId LIMIT 1")
    suspend fun findByServerId(serverId: Int): SmsTemplateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: SmsTemplateEntity): Long

    @Query("DELETE FROM sms_templates WHERE id = :id")
    suspend fun delete(id: Long)
}
