/*
 * Room access to the leads table for search, broadcast picking and change tracking. search,
 * observe, cities, categories and countFlow are Flows that Room re-emits on table changes, and the
 * other calls run once. markContacted and saveEmailDraftAndStatus set isDirty = 1, and dirty reads
 * those rows. markClean clears the flag for the given ids, so it should follow a successful send
 * of the rows from dirty, or their edits are no longer returned.
 */
package lt.fenritro.quick.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import lt.fenritro.quick.data.entity.LeadEntity

@Dao
interface LeadDao {
    // Integer flag parameters: 0 disables the filter, 1 enables it
    @Query("""
        SELECT * FROM leads
        WHERE (:q = '' OR companyName LIKE '%' || :q || '%' OR phone LIKE '%' || :q || '%' OR email LIKE '%' || :q || '%' OR contactName LIKE '%' || :q || '%')
        AND (:city = '' OR city = :city)
        AND (:category = '' OR category = :category)
        AND (:status = '' OR status = :status)
        AND (:uncontacted = 0 OR aiScore >= 5)
        AND (:hotNoBooking = 0 OR (aiScore >= 8 AND aiHasBooking = 0))
        AND (:hasEmail = 0 OR email != '')
        AND (:hasPhone = 0 OR phone != '')
        AND (:selectedOnly = 0 OR selected = 1)
        ORDER BY
            CASE WHEN (:hotNoBooking = 1 OR :uncontacted = 1) THEN aiScore END DESC,
            CASE WHEN :hotNoBooking = 1 THEN CASE WHEN aiScore >= 8 AND aiHasBooking = 0 THEN 0 ELSE 1 END END ASC,
            CASE WHEN :uncontacted = 1 THEN CASE WHEN aiScore >= 5 THEN 0 ELSE 1 END END ASC,
            CASE WHEN :hotNoBooking = 1 THEN CASE WHEN aiScore >= 7 THEN 0 ELSE 1 END END ASC,
            CASE WHEN :hotNoBooking = 1 THEN aiScore END DESC,
            companyName ASC
    """)
    /**
     * A blank string or a 0 flag drops its filter. q matches as a substring of company, phone,
     * email or contact name, and a % or _ inside q acts as a LIKE wildcard. uncontacted keeps rows
     * with aiScore >= 5, and hotNoBooking keeps rows with aiScore >= 8 and no booking. Either flag
     * sorts by aiScore descending first, because the filter already makes the later CASE keys
     * equal. With no flag set, every CASE is NULL and rows sort by companyName alone. Example:
     * uncontacted = 1 with (B, 9), (A, 6), (A, 9) gives A 9, B 9, A 6.
     */
    fun search(q: String, city: String, category: String, status: String, uncontacted: Int, hotNoBooking: Int, hasEmail: Int, hasPhone: Int, selectedOnly: Int): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads WHERE id = :id")
    suspend fun get(id: Int): LeadEntity?

    @Query("SELECT * FROM leads WHERE id = :id")
    fun observe(id: Int): Flow<LeadEntity?>

    /**
     * Returns selected leads, excluding DNC status, pending submissions and empty phones. Rows are
     * ordered least recently contacted first, with ties broken by company name, and at most 50 are
     * returned. In SQLite a NULL lastContactedAt sorts before any value.
     */
    @Query("SELECT * FROM leads WHERE selected = 1 AND status <> 'DNC' AND submission_status <> 'pending' AND phone <> '' ORDER BY lastContactedAt ASC, companyName ASC LIMIT 50")
    suspend fun selectedForBroadcast(): List<LeadEntity>

    /**
     * Uses the same exclusions and 50-row cap as selectedForBroadcast, but covers every lead, with
     * blank city or category meaning any. selected DESC puts selected rows (1) ahead of the rest
     * (0).
     */
    @Query("SELECT * FROM leads WHERE status <> 'DNC' AND submission_status <> 'pending' AND phone <> '' AND (:city = '' OR city = :city) AND (:category = '' OR category = :category) ORDER BY selected DESC, lastContactedAt ASC, companyName ASC LIMIT 50")
    suspend fun forBroadcast(city: String, category: String): List<LeadEntity>

    @Query("SELECT * FROM leads WHERE isDirty = 1")
    suspend fun dirty(): List<LeadEntity>

    @Query("SELECT DISTINCT city FROM leads WHERE city <> '' ORDER BY city ASC")
    fun cities(): Flow<List<String>>

    @Query("SELECT DISTINCT category FROM leads WHERE category <> '' ORDER BY category ASC")
    fun categories(): Flow<List<String>>

    @Query("UPDATE leads SET selected = :selected WHERE id IN (:ids)")
    suspend fun setSelected(ids: List<Int>, selected: Boolean)

    @Query("DELETE FROM leads WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Int>)

    @Query("UPDATE leads SET selected = :selected WHERE 1 = 1")
    suspend fun setSelectedAll(selected: Boolean)

    @Query("UPDATE leads SET selected = :selected WHERE city = :city")
    suspend fun setSelectedByCity(city: String, selected: Boolean)

    @Query("UPDATE leads SET selected = :selected WHERE category = :category")
    suspend fun setSelectedByCategory(category: String, selected: Boolean)

    /**
     * REPLACE deletes the row with a matching primary key and inserts the new one. As a result,
     * local fields such as selected and isDirty take the incoming values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<LeadEntity>)

    @Update
    suspend fun update(lead: LeadEntity)

    @Query("SELECT COUNT(*) FROM leads")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM leads")
    fun countFlow(): Flow<Int>

    @Query("UPDATE leads SET isDirty = 0 WHERE id IN (:ids)")
    suspend fun markClean(ids: List<Int>)

    /**
     * Call wrap-up: a null time, date or note keeps the stored one. The row is left dirty and
     * stamped, so pushDirtyLeads sends it.
     */
    @Query("""
        UPDATE leads SET lastSmsActionAt = COALESCE(:smsAt, lastSmsActionAt),
            lastEmailActionAt = COALESCE(:emailAt, lastEmailActionAt),
            nextFollowUpAt = COALESCE(:nextFollowUpDate, nextFollowUpAt),
            notes = COALESCE(:notesApp, notes), status = :statusApp, smsBody = :smsTemplate,
            lastContactedAt = strftime('%Y-%m-%dT%H:%M:%SZ', 'now'),
            clientUpdatedAt = strftime('%Y-%m-%dT%H:%M:%SZ', 'now'), isDirty = 1
        WHERE id = :id
    """)
    /**
     * Both stamps come from SQLite's UTC clock in the form YYYY-MM-DDTHH:MM:SSZ. status and
     * smsBody are always overwritten, even by blank strings.
     */
    suspend fun markContacted(id: Int, smsAt: String?, emailAt: String?, nextFollowUpDate: String?, notesApp: String?, statusApp: String, smsTemplate: String)

    /**
     * Reads the row again after a write, rather than an emission of observe.
     */
    @Query("SELECT * FROM leads WHERE id = :id")
    suspend fun freshById(id: Int): LeadEntity?

    @Query("""
        UPDATE leads SET emailBody = :emailBody, lastContactedAt = :contactedAt,
            notes = COALESCE(:notesApp, notes), status = :statusApp,
            clientUpdatedAt = :contactedAt, isDirty = 1
        WHERE id = :id
    """)
    /**
     * Unlike markContacted, the caller's contactedAt fills both lastContactedAt and
     * clientUpdatedAt. emailBody and status always overwrite, while a null notesApp keeps the
     * stored notes.
     */
    suspend fun saveEmailDraftAndStatus(id: Int, emailBody: String, contactedAt: String, notesApp: String?, statusApp: String)
}
