/*
 * Builds the goal tables: goals, their steps and a history of measured values, all linked by
 * cel_id. sozdatCeli uses IF NOT EXISTS, so repeating it is harmless. dopolnitCeli adds four
 * columns to celi and needs that table to exist. In SQLite a column that already exists makes ADD
 * COLUMN fail, so dopolnitCeli can run only once per database.
 */
package ru.valrevia.dela

import android.database.sqlite.SQLiteDatabase

/** Поля, которых ещё не было, — отдельно, короткой ступенью. */
fun dopolnitCeli(db: SQLiteDatabase) {
    // SQLite only adds a NOT NULL column if it has a non-null default; existing goals then get
    // 'nedelya', 7 and '20:00'.
    for (kol in listOf("napominanie TEXT NOT NULL DEFAULT 'nedelya'",
        "den_nedeli INTEGER NOT NULL DEFAULT 7",
        "vremya TEXT NOT NULL DEFAULT '20:00'",
        "otschet TEXT"))
        db.execSQL("ALTER TABLE celi ADD COLUMN $kol")
}

/** Таблицы целей, их шагов и истории замеров. */
fun sozdatCeli(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS celi (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "nazvanie TEXT NOT NULL, zachem TEXT, srok TEXT, " +
        "mera TEXT NOT NULL DEFAULT 'sdelat', edinica TEXT, " +
        "nachalo REAL NOT NULL DEFAULT 0, cel REAL, tekushchee REAL NOT NULL DEFAULT 0, " +
        "prepyatstvie TEXT, esli_to TEXT, privychki TEXT, " +
        "sozdano TEXT NOT NULL, gotova INTEGER NOT NULL DEFAULT 0, arkhiv INTEGER NOT NULL DEFAULT 0)")
    db.execSQL("CREATE TABLE IF NOT EXISTS cel_shagi (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "cel_id INTEGER NOT NULL, tekst TEXT NOT NULL, sdelano INTEGER NOT NULL DEFAULT 0, poryadok INTEGER NOT NULL DEFAULT 0)")
    // история замера
    db.execSQL("CREATE TABLE IF NOT EXISTS cel_istoriya (cel_id INTEGER NOT NULL, " +
        "kogda TEXT NOT NULL, znachenie REAL NOT NULL)")
}
