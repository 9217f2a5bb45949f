/*
 * Room database holding the single vocabulary records table, with factories that open it by a name
 * or by a file.
 */
package com.zalvoza.translator.features.vocabularybook

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

/**
 * Version 1 with no exported schema; build registers no migrations.
 */
@Database(
    entities = [VocabularyBookRecord::class],
    version = 1,
    exportSchema = false,
)
abstract class VocabularyBookDatabase : RoomDatabase() {
    abstract fun vocabularyBookDao(): VocabularyBookDao

    companion object {
        const val defaultDatabaseName: String = "VocabularyBook.db"

        /**
         * Uses the application context, so the database keeps no reference to a shorter-lived
         * context.
         */
        fun build(
            context: Context,
            databaseName: String = defaultDatabaseName,
        ): VocabularyBookDatabase =
            Room
                .databaseBuilder(
                    context.applicationContext,
                    VocabularyBookDatabase::class.java,
                    databaseName,
                ).build()

        /**
         * Passes the absolute path as the name, which Room opens at that location instead of under
         * the app's database directory.
         */
        fun buildAt(
            context: Context,
            databaseFile: File,
        ): VocabularyBookDatabase = build(context, databaseFile.absolutePath)
    }
}
