/*
 * Stores scarecrows, categories and each category's possible answers in a local SQLite database
 * behind one shared helper from getInstance. Most reads and writes come in pairs: the version
 * without a database argument opens a connection, delegates to the version taking an
 * SQLiteDatabase and closes it, while that version leaves opening and closing to the caller so
 * several calls can share one connection. Rows become Scarecrow objects through
 * cursorItemToScarecrow, which reads columns by their position in table order.
 */
package com.pelderia.harveyscarecrowtrail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScarecrowDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "scarecrow_db";
    /**
     * Raising this number triggers onUpgrade, which discards all stored data.
     */
    private static final int DATABASE_VERSION = 301;

    private Context applicationContext;

    private static ScarecrowDatabase dbHelperSingleton;

    /**
     * Synchronized so concurrent first calls create only one helper; it is built from the
     * application context rather than the caller's context.
     */
    public static synchronized ScarecrowDatabase getInstance(Context context) {
        if (dbHelperSingleton == null) {
            dbHelperSingleton = new ScarecrowDatabase(context.getApplicationContext());
        }
        return dbHelperSingleton;
    }

    public ScarecrowDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        applicationContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indexes cursorItemToScarecrow reads: 0 id, 1 type, 2
        // name, 3 guess, 4 thumbnail, 5 image, 6 lat, 7 lng, 8 category, 9 answer, 10 favourite,
        // so adding or moving a column means updating those indexes.
        db.execSQL(
                "create table scarecrows (id integer PRIMARY KEY, type text NOT NULL," +
                        "name text NOT NULL, guess text, thumbnail text, image text," +
                        " lat real NOT NULL, lng real NOT NULL, category text, answer text," +
                        "favourite integer);"
        );
        db.execSQL(
                "create table categories (id integer PRIMARY KEY AUTOINCREMENT, name text NOT NULL);"
        );
        // Answers link to categories only through category_id, with no foreign key, so deleting
        // from one table leaves the other untouched.
        db.execSQL(
                "create table category_answers (id integer PRIMARY KEY AUTOINCREMENT, " +
                        "category_id integer NOT NULL, answer text NOT NULL);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops all three tables and rebuilds them empty, so guesses, images,
        // answers and favourites are not carried over.
        db.execSQL("DROP TABLE IF EXISTS scarecrows;");
        db.execSQL("DROP TABLE IF EXISTS categories;");
        db.execSQL("DROP TABLE IF EXISTS category_answers;");
        onCreate(db);
    }

    public void createOrUpdateScarecrow(Scarecrow scarecrow, SQLiteDatabase db) {
        // Looking up the stored row first keeps user data: only type, name, category and location
        // are copied onto it, and updateScarecrow then writes the stored guess, thumbnail, image,
        // answer and favourite back unchanged.
        Scarecrow existingScarecrow = getScarecrow(scarecrow.getId(), db);
        if (existingScarecrow != null) {
            // Update
            existingScarecrow.setType(scarecrow.getType());
            existingScarecrow.setName(scarecrow.getName());
            existingScarecrow.setCategory(scarecrow.getCategory());
            existingScarecrow.setLatitude(scarecrow.getLatitude());
            existingScarecrow.setLongitude(scarecrow.getLongitude());
            updateScarecrow(existingScarecrow, db);
        } else {
            // Insert
            ContentValues values = new ContentValues();
            // The id comes from the caller rather than from SQLite; new rows get no guess,
            // thumbnail, image, answer or favourite, so those columns stay null until an update
            // writes them.
            values.put("id", scarecrow.getId());
            values.put("type", scarecrow.getType().toString());
            values.put("name", scarecrow.getName());
            values.put("lat", scarecrow.getLocation().latitude);
            values.put("lng", scarecrow.getLocation().longitude);
            values.put("category", scarecrow.getCategory());
            db.insert("scarecrows", null, values);
        }
    }

    public void deleteScarecrowsNotIn(Collection<Integer> ids, SQLiteDatabase db) {
        // A null or empty collection deletes nothing rather than every row.
        if (ids != null && !ids.isEmpty()) {
            String idList = Utils.joinCollection(ids);
            // The joined ids form the NOT IN list, so every row whose id is absent from the
            // collection is removed.
            db.delete("scarecrows", "id NOT IN (" + idList + ")", null);
        }
    }

    public ArrayList<Scarecrow> getAllScarecrows() {
        ArrayList<Scarecrow> items = new ArrayList<Scarecrow>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordered by id, so the returned list follows id order.
        Cursor cursor = db.query("scarecrows", null, null, null, null, null, "id");
        if (cursor != null) {
            // On an empty table isAfterLast is already true after moveToFirst, so the loop runs
            // zero times and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Scarecrow scarecrow = cursorItemToScarecrow(cursor);
                items.add(scarecrow);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return items;
    }

    public ArrayList<Scarecrow> getVisibleScarecrows() {
        Set<Integer> scarecrowsVisibleWithoutDonation = null;
        // Without a donation only ids in Consts.SCARECROWS_VISIBLE_WITHOUT_DONATION pass; after
        // one, the set stays null and every row passes.
        if (!DonationHandler.hasDonationBeenMade(applicationContext)) {
            scarecrowsVisibleWithoutDonation = new HashSet<>(Arrays.asList(Consts.SCARECROWS_VISIBLE_WITHOUT_DONATION));
        }
        ArrayList<Scarecrow> items = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("scarecrows", null, null, null, null, null, "id");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Scarecrow scarecrow = cursorItemToScarecrow(cursor);
                if (scarecrowsVisibleWithoutDonation == null ||
                        scarecrowsVisibleWithoutDonation.contains(scarecrow.getId())) {
                    items.add(cursorItemToScarecrow(cursor));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return items;
    }

    private Scarecrow cursorItemToScarecrow(Cursor cursor) {
        Scarecrow scarecrow;
        Scarecrow.Type scarecrowType;
        try {
            // A type that is null or not a Scarecrow.Type name makes valueOf throw, and the row
            // falls back to resident instead of failing the whole read.
            scarecrowType = Scarecrow.Type.valueOf(cursor.getString(1));
        } catch (Exception e) {
            scarecrowType = Scarecrow.Type.resident;
        }
        // favourite is stored as 1 or 0, so any non-zero value reads as true.
        scarecrow = new Scarecrow(
                cursor.getInt(0),
                scarecrowType,
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getDouble(6),
                cursor.getDouble(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getInt(10) != 0);
        return scarecrow;
    }

    public Scarecrow getScarecrow(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Scarecrow scarecrow = getScarecrow(id, db);
        db.close();
        return scarecrow;
    }

    /**
     * id is the primary key, so at most one row matches; with none, null is returned.
     */
    public Scarecrow getScarecrow(Integer id, SQLiteDatabase db) {
        Scarecrow scarecrow = null;
        // The id is concatenated into the selection; a null id gives "id = null", which matches no
        // row.
        Cursor cursor = db.query("scarecrows", null, "id = " + id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                scarecrow = cursorItemToScarecrow(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return scarecrow;
    }

    public Scarecrow getScarecrow(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Scarecrow scarecrow = getScarecrow(name, db);
        db.close();
        return scarecrow;
    }

    public Scarecrow getScarecrow(String name, SQLiteDatabase db) {
        Scarecrow scarecrow = null;
        // The name is bound as an argument and is not unique in the schema, so with several
        // matches the last row read wins, and with none the result is null.
        Cursor cursor = db.query("scarecrows", null, "name = ?", new String[] { name }, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                scarecrow = cursorItemToScarecrow(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return scarecrow;
    }

    public void updateScarecrow(Scarecrow scarecrow) {
        SQLiteDatabase db = this.getWritableDatabase();
        updateScarecrow(scarecrow, db);
        db.close();
    }

    public void updateScarecrow(Scarecrow scarecrow, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        // Null type, name, guess, thumbnail and image are left out so the stored values are kept.
        // Location, category, answer and favourite are always written.
        if (scarecrow.getType() != null) {
            values.put("type", scarecrow.getType().toString());
        }
        if (scarecrow.getName() != null) {
            values.put("name", scarecrow.getName());
        }
        if (scarecrow.getGuess() != null) {
            values.put("guess", scarecrow.getGuess());
        }
        if (scarecrow.getThumbnail() != null) {
            values.put("thumbnail", scarecrow.getThumbnail());
        }
        if (scarecrow.getImage() != null) {
            values.put("image", scarecrow.getImage());
        }
        // getLocation must not return null here.
        values.put("lat", scarecrow.getLocation().latitude);
        values.put("lng", scarecrow.getLocation().longitude);
        values.put("category", scarecrow.getCategory());
        values.put("answer", scarecrow.getAnswer());
        // The boolean is stored as 1 or 0, which the favourite = 1 count and the != 0 read both
        // expect.
        values.put("favourite", scarecrow.isFavourite());
        // Rows are matched by id only; with no row for that id nothing is written and no row is
        // created.
        db.update("scarecrows", values, "id = " + scarecrow.getId(), null);
    }

    public void createCategory(Category category, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("name", category.getName());
        // The row id returned by insert links each answer row to this category; answers are stored
        // as given, duplicates included, and a null answer list stores only the name.
        long categoryId = db.insert("categories", null, values);

        if (category.getAnswers() != null) {
            for (String answer : category.getAnswers()) {
                values = new ContentValues();
                values.put("category_id", categoryId);
                values.put("answer", answer);
                db.insert("category_answers", null, values);
            }
        }
    }

    public Category getCategory(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Category category = getCategory(name, db);
        db.close();
        return category;
    }

    public Category getCategory(String name, SQLiteDatabase db) {
        Category category = null;
        Cursor cursor = db.query("categories", null, "name = ?", new String[] { name }, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Built from columns 0 and 1, id and name; if several rows share the name, the
                // last one read wins.
                category = new Category(cursor.getInt(0), cursor.getString(1));
                cursor.moveToNext();
            }
            cursor.close();
        }

        if (category != null) {
            // Grouping by answer folds duplicate answers into one and the ordering sorts them, so
            // answers come back unique and sorted.
            Cursor answers = db.query(
                    "category_answers",
                    new String[] { "answer" },
                    "category_id = ?",
                    new String[] { category.getId().toString() },
                    "answer", null, "answer");
            if (answers != null) {
                answers.moveToFirst();
                while (!answers.isAfterLast()) {
                    category.addAnswer(answers.getString(0));
                    answers.moveToNext();
                }
                answers.close();
            }
        }
        return category;
    }

    public void deleteAllCategories(SQLiteDatabase db) {
        // Clears both tables; with AUTOINCREMENT, new category ids continue past the old ones
        // rather than restarting.
        db.delete("categories", null, null);
        db.delete("category_answers", null, null);
    }

    public List<String> getPossibleAnswers(String categoryName) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> possibleAnswers = getPossibleAnswers(categoryName, db);
        db.close();
        return possibleAnswers;
    }

    public List<String> getPossibleAnswers(String categoryName, SQLiteDatabase db) {
        Category category = getCategory(categoryName, db);
        // Never returns null: a missing category or one without answers gives a new empty list,
        // otherwise the category's own list is returned.
        if (category == null || category.getAnswers() == null) {
            return new ArrayList<>();
        }
        return category.getAnswers();
    }

    public int getScarecrowCount() {
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries returns a long, narrowed to int here.
        int count = (int)DatabaseUtils.queryNumEntries(db, "scarecrows");
        db.close();
        return count;
    }

    public int getGuessedCount() {
        SQLiteDatabase db = getReadableDatabase();
        // A guess counts only when it is neither null nor the empty string.
        int count = (int)DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM scarecrows " +
                "where guess is not null AND guess != ''", null);
        db.close();
        return count;
    }

    public int getGuessedOrImageTakenCount() {
        SQLiteDatabase db = getReadableDatabase();
        int count = (int)DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM scarecrows " +
                "where guess is not null OR guess != '' " +
                "OR image is not null OR image != ''", null);
        db.close();
        return count;
    }

    public int getFavouriteCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Only rows whose favourite was written as true count; rows still null from an insert do
        // not.
        int count = (int)DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM scarecrows " +
                "where favourite = 1", null);
        db.close();
        return count;
    }
}
