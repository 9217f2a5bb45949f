/*
 * Room database holding the scenario and exercise tables at schema version 1, with schema export
 * turned off. Factory methods open it either by database name or at an explicit file.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

@Database(
    entities = [
        ScenarioPracticeScenarioRecord::class,
        ScenarioPracticeExerciseRecord::class
    ],
    version = 1,
    exportSchema = false
)
abstract class ScenarioPracticeDatabase : RoomDatabase() {
    abstract fun scenarioPracticeDao(): ScenarioPracticeDao

    companion object {
        const val defaultDatabaseName: String = "ScenarioPractice.db"

        fun build(
            context: Context,
            databaseName: String = defaultDatabaseName
        ): ScenarioPracticeDatabase {
            // Using the application context keeps the database from holding a reference to a
            // shorter-lived context such as an Activity.
            return Room.databaseBuilder(
                context.applicationContext,
                ScenarioPracticeDatabase::class.java,
                databaseName
            ).build()
        }

        fun buildAt(
            context: Context,
            databaseFile: File
        ): ScenarioPracticeDatabase {
            // An absolute path given as the name makes the database live at that exact file rather
            // than in the app's default database directory.
            return build(
                context = context,
                databaseName = databaseFile.absolutePath
            )
        }
    }
}
