/*
 * Room access to stored email templates. all is a Flow sorted by title that Room re-emits whenever
 * the table changes. upsert replaces a row whose primary key matches, and delete removes a row by
 * its local id.
 */
package lt.fenritro.quick.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import lt.fenritro.quick.data.entity.EmailTemplateEntity

@Dao
interface EmailTemplateDao {
    @Query("SELECT * FROM email_templates ORDER BY title ASC")
    fun all(): Flow<List<EmailTemplateEntity>>

    /**
     * LIMIT 1 returns a single row even if several rows share a serverId. The result is null when
     * none match, and rows with a null serverId never match.
     */
    @Query("SELECT * FROM email_templates WHERE serverId = :serverId LIMIT 1")
    suspend fun findByServerId(serverId: Int): EmailTemplateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: EmailTemplateEntity): Long

    @Query("DELETE FROM email_templates WHERE id = :id")
    suspend fun delete(id: Long)
}
