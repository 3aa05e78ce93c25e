/*
 * Row of email_templates. id 0 lets Room assign the key, serverId is the nullable key that
 * findByServerId matches, and updatedAt defaults to construction time in epoch milliseconds.
 */
package lt.fenritro.quick.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "email_templates")
data class EmailTemplateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: Int? = null,
    val title: String,
    val subject: String,
    val body: String,
    val updatedAt: Long = System.currentTimeMillis()
)
