/*
 * Room database holding leads, action logs, SMS and email templates, SMS delivery records and
 * follow-ups, with one DAO accessor per table. The companion object builds a single process-wide
 * instance on first use, and every later get call returns that same object.
 */
package lt.fenritro.quick.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import lt.fenritro.quick.data.dao.ActionLogDao
import lt.fenritro.quick.data.dao.EmailTemplateDao
import lt.fenritro.quick.data.dao.FollowUpDao
import lt.fenritro.quick.data.dao.LeadDao
import lt.fenritro.quick.data.dao.SmsDeliveryDao
import lt.fenritro.quick.data.dao.SmsTemplateDao
import lt.fenritro.quick.data.entity.ActionLogEntity
import lt.fenritro.quick.data.entity.EmailTemplateEntity
import lt.fenritro.quick.data.entity.FollowUp
import lt.fenritro.quick.data.entity.LeadEntity
import lt.fenritro.quick.data.entity.SmsDeliveryEntity
import lt.fenritro.quick.data.entity.SmsTemplateEntity

/**
 * exportSchema = false means Room writes no schema file for version 7.
 */
@Database(
    entities = [LeadEntity::class, ActionLogEntity::class, SmsTemplateEntity::class, SmsDeliveryEntity::class, EmailTemplateEntity::class, FollowUp::class],
    version = 7,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun leads(): LeadDao
    abstract fun actions(): ActionLogDao
    abstract fun smsTemplates(): SmsTemplateDao
    abstract fun smsDelivery(): SmsDeliveryDao
    abstract fun emailTemplates(): EmailTemplateDao
    abstract fun followUps(): FollowUpDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the first null check skips the lock once the database exists.
         * The second check inside synchronized stops two racing callers from each building a
         * database.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // applicationContext keeps the singleton from holding an Activity.
                // fallbackToDestructiveMigration drops and recreates the tables when the stored
                // version differs and no migration exists, losing unsynced logs and dirty leads.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "zvalgas_crm.db"
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
