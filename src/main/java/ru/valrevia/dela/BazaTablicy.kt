package ru.valrevia.dela

import android.database.sqlite.SQLiteDatabase

private const val VERSIYA_BAZY = 12

internal fun sozdatGrafikiIOsobye(db: SQLiteDatabase) {
    // графики: узор повторяется от начала до конца
    db.execSQL("CREATE TABLE IF NOT EXISTS grafiki (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "nazvanie TEXT NOT NULL, uzor TEXT NOT NULL, nachalo TEXT NOT NULL, konec TEXT, " +
        "vremya TEXT, aktiven INTEGER NOT NULL DEFAULT 1)")
    // особые дни: точечные даты и ежегодные повторы
    db.execSQL("CREATE TABLE IF NOT EXISTS osobye (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "den TEXT NOT NULL, nazvanie TEXT NOT NULL, cvet INTEGER NOT NULL, kazhdyy_god INTEGER NOT NULL DEFAULT 0)")
}

internal fun sozdatPrivychki(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS privychki (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "nazvanie TEXT NOT NULL, raz_v_nedelyu INTEGER NOT NULL DEFAULT 7, vremya TEXT, " +
        "cvet INTEGER NOT NULL, sozdano TEXT NOT NULL, arkhiv INTEGER NOT NULL DEFAULT 0)")
    // One mark per habit per day, so inserting the same (privychka_id, den) twice breaks the
    // primary key.
    db.execSQL("CREATE TABLE IF NOT EXISTS otmetki (privychka_id INTEGER NOT NULL, den TEXT NOT NULL, PRIMARY KEY (privychka_id, den))")
}

internal fun dopolnitPrivychki(db: SQLiteDatabase) {
    for (kol in listOf("zachem TEXT", "minimum TEXT", "napominaniya TEXT", "okno TEXT",
        "dney_cel INTEGER")) {
        // Not repeatable: a second run fails on the first column that already exists.
        db.execSQL("ALTER TABLE privychki ADD COLUMN $kol")
    }
}

/**
 * Unix time in milliseconds: 2440587.5 is the Julian day of 1970-01-01 00:00 UTC, and a day has
 * 86400000 ms. For example, julianday 2440588.5 gives 86400000.
 */
private const val SEYCHAS_MS = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)"

internal fun dlyaKogo(db: SQLiteDatabase) {
    for (t in listOf("dela", "pokupki")) {
        for (kol in listOf("avtor_id TEXT", "dlya_id TEXT", "vidimost TEXT")) {
            // Both tables must already exist, and none of these columns may exist yet, or the
            // ALTER throws.
            db.execSQL("ALTER TABLE $t ADD COLUMN $kol")
        }
    }
    // старые дела видны только хозяину; покупки — увидятся всем
    db.execSQL("UPDATE pokupki SET vidimost = 'obshchee' WHERE vidimost IS NULL")
    db.execSQL("UPDATE dela SET vidimost = 'lichnoe' WHERE vidimost IS NULL")
}

internal fun sozdatPokupkiISinhr(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS pokupki (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "tekst TEXT NOT NULL, kupleno INTEGER NOT NULL DEFAULT 0, sozdano INTEGER NOT NULL, " +
        "gid TEXT, avtor TEXT, izmeneno INTEGER)")
    // старые дела догоняем — у них этих колонок не было
    for (kol in listOf("gid TEXT", "avtor TEXT", "izmeneno INTEGER")) {
        // SQLite ADD COLUMN fails if the column already exists, so this step can run only once on
        // a given database.
        db.execSQL("ALTER TABLE dela ADD COLUMN $kol")
    }
    // каждой старой записи — свой гид-ключ и своё время правки
    db.execSQL("UPDATE dela SET gid = lower(hex(randomblob(16))), " +
        "izmeneno = CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER) " +
        "WHERE gid IS NULL")
    // могила: gid удалённых записей
    db.execSQL("CREATE TABLE IF NOT EXISTS udalennye (gid TEXT PRIMARY KEY, tip TEXT NOT NULL, kogda INTEGER NOT NULL)")

    // все новые записи в обеих таблицах разом получают gid и время правки —
    // нам не надо вспоминать об этом в каждом месте, где создают запись
    for ((tbl, tip) in listOf("dela" to "delo", "pokupki" to "pokupka")) {
        // gid is unique within each table, as 32 hex chars from 16 random bytes. Rows still
        // holding NULL do not clash.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ${tbl}_gid ON $tbl(gid)")
        // COALESCE keeps any gid or izmeneno the insert already supplied and fills in only the
        // missing ones. The row is found again by NEW.id.
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS ${tbl}_vstavka AFTER INSERT ON $tbl " +
                "WHEN NEW.gid IS NULL OR NEW.izmeneno IS NULL " +
                "BEGIN UPDATE $tbl SET gid = COALESCE(NEW.gid, lower(hex(randomblob(16)))), " +
                "izmeneno = COALESCE(NEW.izmeneno, CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)) " +
                "WHERE id = NEW.id; END"
        )
        // Fires only when an update left izmeneno as it was. Its own UPDATE changes izmeneno, so
        // the trigger does not fire again. A writer that sets izmeneno itself keeps that value. IS
        // also compares NULLs as equal.
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS ${tbl}_pravka AFTER UPDATE ON $tbl " +
                "WHEN NEW.izmeneno IS OLD.izmeneno " +
                "BEGIN UPDATE $tbl SET izmeneno = CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER) " +
                "WHERE id = NEW.id; END"
        )
        // уносим в могилу по ключу, не по id: id для связок — локальное дело телефона
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS ${tbl}_udalenie AFTER DELETE ON $tbl " +
                "WHEN OLD.gid IS NOT NULL " +
                "BEGIN INSERT OR REPLACE INTO udalennye (gid, tip, kogda) " +
                "VALUES (OLD.gid, '$tip', CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)); END"
        )
    }
}
