/*
 * Declares the Room database that holds correction and translation history records at schema
 * version 1, with no exported schema, and builds instances of it. build opens the database by name
 * through the application context, so a passed Activity context is not kept. buildAt goes through
 * build with the file's absolute path as the name.
 */
package com.zalvoza.translator.features.expression.foundation.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zalvoza.translator.features.expression.correction.persistence.CorrectionHistoryDao
import com.zalvoza.translator.features.expression.correction.persistence.CorrectionHistoryRecord
import com.zalvoza.translator.features.expression.translation.persistence.TranslationHistoryDao
import com.zalvoza.translator.features.expression.translation.persistence.TranslationHistoryRecord
import java.io.File

@Database(
    entities = [CorrectionHistoryRecord::class, TranslationHistoryRecord::class],
    version = 1,
    exportSchema = false
)
abstract class ExpressionHistoryDatabase : RoomDatabase() {
    abstract fun correctionHistoryDao(): CorrectionHistoryDao
    abstract fun translationHistoryDao(): TranslationHistoryDao

    companion object {
        const val defaultDatabaseName: String = "ExpressionHistory.db"

        fun build(
            context: Context,
            databaseName: String = defaultDatabaseName,
        ): ExpressionHistoryDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                ExpressionHistoryDatabase::class.java,
                databaseName,
            ).build()

        /**
         * An absolute path given as the name puts the database file at that path instead of in the
         * app's default database directory.
         */
        fun buildAt(
            context: Context,
            databaseFile: File,
        ): ExpressionHistoryDatabase =
            build(
                context = context,
                databaseName = databaseFile.absolutePath,
            )
    }
}
