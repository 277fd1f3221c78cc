/*
 * Opens the app's local SQLite database at version 1 and, on first creation, builds six tables:
 * titles, title questions, years, users, per-user records and random records. Each statement uses
 * IF NOT EXISTS, so running onCreate again leaves existing tables untouched.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MyDatabase(context: Context) : SQLiteOpenHelper(context, "ketPet_database", null, 1) {
    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet; a null database
     * skips creation.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        if (db == null)
            return
        db.apply {
            // SQLite gives Varchar(n) text affinity and does not cut stored values to n
            // characters.
            execSQL("CREATE TABLE IF NOT EXISTS table_title(" +
                    "id Integer Not Null, create_date Varchar(20), " +
                    "title_name Varchar(40), option Varchar(20), " +
                    "option_image Varchar(20), image_info Varchar(20), " +
                    "type Integer, year_id Integer, Primary Key (id));")

            // Each question row points to its title through title_id.
            execSQL("CREATE TABLE IF NOT EXISTS table_title_questions(" +
                    "id Integer Not Null, answer Varchar(2), " +
                    "option Varchar(20), question Varchar(20), " +
                    "title_id Integer, " +
                    "Primary Key (id), " +
                    "Foreign key (title_id) References table_title (id));")

            execSQL("CREATE TABLE IF NOT EXISTS table_year(" +
                    "id Integer Not Null, year_name Varchar(20), " +
                    "Primary key (id));")

            // user_id is text, and table_records links to it through a Varchar column of the same
            // kind.
            execSQL("CREATE TABLE IF NOT EXISTS table_user(" +
                    "user_id Varchar(20) Not Null, nickname Varchar(20) Not Null, " +
                    "phone Varchar(11), avatar_url Varchar(20), " +
                    "login_status Integer, uuid Varchar(40), " +
                    "Primary key (user_id));")

            execSQL("CREATE TABLE IF NOT EXISTS " +
                    "table_records(" +
                    "id Varchar(40) Not Null, user_id Varchar(20) Not Null, " +
                    "review_id Integer Not Null, review_flag Integer Not Null, " +
                    "category Integer Not Null, " +
                    "Primary Key (id), " +
                    "Foreign key (user_id) References table_user (user_id));")

            // Unlike table_title_questions and table_records, this table declares no foreign key;
            // rows are identified by id alone.
            execSQL("CREATE TABLE IF NOT EXISTS " +
                    "table_random_record(" +
                    "id Integer Not null, create_date Varchar(20) Not null, " +
                    "user_input Varchar(10), answer Varchar(10), " +
                    "submitted Integer, " +
                    "Primary Key (id));")
        }
    }

    /**
     * Left empty, so raising the version passed to the constructor would not change any table.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
