/*
 * Stores libraries and their occupancy history in a local SQLite database with two tables. The
 * biblioteca table holds an id and a name, and the storico table holds one snapshot per row: a
 * library id, a data_e_ora value and counts for people, max, occupied and free. Each method
 * fetches a connection from the helper, runs one statement and maps cursor columns by name onto
 * Biblioteca or Storico objects. Raising DATABASE_VERSION drops both tables and creates them again
 * empty.
 */
package ixtavio.postibibliotecacafoscari.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ixtavio.postibibliotecacafoscari.oggetti.Biblioteca;
import ixtavio.postibibliotecacafoscari.oggetti.Storico;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "bibliotecheManager";

    // Table Names
    private static final String TABLE_BIBLIOTECA = "biblioteca";
    /**
     * Rows here point to a library only through the id_biblioteca value.
     */
    private static final String TABLE_STORICO = "storico";

    // Common column names
    private static final String KEY_ID = "id";

    // BIBLIOTECA Table - column names
    private static final String KEY_NOME = "nome";

    // STORICO Table - column names
    private static final String KEY_ID_BIBLIOTECA = "id_biblioteca";
    /**
     * SQLite gives the declared type LONG NUMERIC affinity, so whole-number values are kept as
     * integers.
     */
    private static final String KEY_DATA_E_ORA = "data_e_ora";
    private static final String KEY_PERSONE = "persone";
    private static final String KEY_MAX = "max";
    private static final String KEY_OCCUPATO = "occupato";
    private static final String KEY_LIBERO = "libero";

    // Table Create Statements
    // BIBLIOTECA table create statement
    private static final String CREATE_TABLE_BIBLIOTECA = "CREATE TABLE "
            + TABLE_BIBLIOTECA + "("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_NOME + " TEXT"
            + ")";

    // STORICO table create statement
    private static final String CREATE_TABLE_STORICO = "CREATE TABLE "
            + TABLE_STORICO + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_ID_BIBLIOTECA + " INTEGER,"
            + KEY_DATA_E_ORA + " LONG,"
            + KEY_PERSONE + " INTEGER,"
            + KEY_MAX + " INTEGER,"
            + KEY_OCCUPATO + " INTEGER,"
            + KEY_LIBERO + " INTEGER"
            + ")";


    public DatabaseHelper(Context context) {
        // When the version stored on disk is lower than DATABASE_VERSION, the helper calls
        // onUpgrade on first open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // creating required tables
        db.execSQL(CREATE_TABLE_BIBLIOTECA);
        // onCreate runs only when the database file does not exist yet.
        db.execSQL(CREATE_TABLE_STORICO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BIBLIOTECA);
        // Both tables are dropped whatever the old and new version numbers are, so every stored
        // row is lost on an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORICO);

        // create new tables
        onCreate(db);
    }

    // ------------------------ "biblioteca" table methods ----------------//

    /**
     * Creating a biblioteca
     */
    public int createBiblioteca(Biblioteca biblioteca) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NOME, biblioteca.getNome());

        // insert row
        long biblioteca_id = db.insert(TABLE_BIBLIOTECA, null, values);

        // The long rowid is narrowed to int, so it keeps its value only while it fits in an int.
        return (int)biblioteca_id;
    }

    /**
     * Returns the highest biblioteca id plus one
     */
    public int getMaxIdBiblioteca() {
        // SQLite column names are case-insensitive, so MAX(ID) reads the id column, and the alias
        // MAX is what getColumnIndex looks up below.
        String selectQuery = "SELECT MAX(ID) AS MAX FROM " + TABLE_BIBLIOTECA;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Adding one gives the next free id, e.g. with stored ids 1, 2 and 5 the query yields 5
        // and the method returns 6.
        int maxId = c.getInt(c.getColumnIndex("MAX"))+1;
        c.close();
        return maxId;
    }

    /**
     * get biblioteca
     */
    public Biblioteca getBiblioteca(String nomeBiblioteca) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_BIBLIOTECA + " WHERE "
                + KEY_NOME + " = ?";

        // The name is bound to the ? placeholder rather than pasted into the SQL text.
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(nomeBiblioteca) });

        Biblioteca bib=null;
        if (c != null && c.moveToFirst()) { // Nessuna riga: la biblioteca non c'è e resta null
            bib = new Biblioteca();
            // nome has no UNIQUE constraint; if several rows share the name, only the first
            // returned row is mapped.
            bib.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            bib.setNome((c.getString(c.getColumnIndex(KEY_NOME))));
        }
        c.close();

        return bib;
    }

    /**
     * checking whether a biblioteca with the given name exists
     * */
    public Boolean checkBibliotecaExists(String nomeBiblioteca) {


        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_BIBLIOTECA + " WHERE "
                + KEY_NOME + " = ?";

        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(nomeBiblioteca) });



        // moveToFirst returns false on an empty result, which makes this true exactly when at
        // least one row has that name.
        boolean esiste = c.moveToFirst();
        c.close();
        return esiste;
    }

    /**
     * getting all biblioteche
     * */
     public List<Biblioteca> getAllBiblioteche() {
        List<Biblioteca> biblios = new ArrayList<Biblioteca>();
        String selectQuery = "SELECT  * FROM " + TABLE_BIBLIOTECA;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Biblioteca biblio = new Biblioteca();
                biblio.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                biblio.setNome((c.getString(c.getColumnIndex(KEY_NOME))));

                // adding to biblioteca list
                biblios.add(biblio);
            } while (c.moveToNext());
        }
        c.close();

        return biblios;
    }

    /**
     * Updating a biblioteca
     */
    public int updateBiblioteca(Biblioteca biblioteca) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NOME, biblioteca.getNome());

        // updating row
        return db.update(TABLE_BIBLIOTECA, values, KEY_ID + " = ?",
                new String[] { String.valueOf(biblioteca.getId()) });
    }

    /**
     * Deleting a biblioteca
     */
    public void deleteBiblioteca(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the biblioteca row is removed; storico rows that carry the same id_biblioteca stay
        // in place.
        db.delete(TABLE_BIBLIOTECA, KEY_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    // ------------------------ "storico" table methods ----------------//

    /**
     * Creating a storico
     */
    public long createStorico(Storico storico) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // id is not put, so the database assigns it, and the returned value is that new row id or
        // -1 on failure.
        values.put(KEY_ID_BIBLIOTECA, storico.getId_biblioteca());
        values.put(KEY_DATA_E_ORA, storico.getData_e_ora());
        values.put(KEY_PERSONE, storico.getPersone());
        values.put(KEY_MAX, storico.getMax());
        values.put(KEY_OCCUPATO, storico.getOccupato());
        values.put(KEY_LIBERO, storico.getLibero());

        // insert row
        long storico_id = db.insert(TABLE_STORICO, null, values);

        return storico_id;
    }

    /**
     * get storico
     */
    public Storico getStorico(long storico_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // storico_id is a long, so the concatenated text is only a number.
        String selectQuery = "SELECT  * FROM " + TABLE_STORICO + " WHERE " + KEY_ID + " = " + storico_id;

        Log.e(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // The fields are filled from the first row of the result.
        Storico st = new Storico();
        st.setId(c.getInt(c.getColumnIndex(KEY_ID)));
        st.setId_biblioteca(c.getInt(c.getColumnIndex(KEY_ID_BIBLIOTECA)));
        st.setData_e_ora((c.getLong(c.getColumnIndex(KEY_DATA_E_ORA))));
        st.setPersone(c.getInt(c.getColumnIndex(KEY_PERSONE)));
        st.setMax(c.getInt(c.getColumnIndex(KEY_MAX)));
        st.setOccupato(c.getInt(c.getColumnIndex(KEY_OCCUPATO)));
        st.setLibero(c.getInt(c.getColumnIndex(KEY_LIBERO)));
        c.close();

        return st;
    }

    /**
     * getting all storici
     * */
    public List<Storico> getAllStorici() {
        List<Storico> storici = new ArrayList<Storico>();
        String selectQuery = "SELECT  * FROM " + TABLE_STORICO;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Storico st = new Storico();
                st.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                st.setId_biblioteca(c.getInt(c.getColumnIndex(KEY_ID_BIBLIOTECA)));
                st.setData_e_ora((c.getLong(c.getColumnIndex(KEY_DATA_E_ORA))));
                st.setPersone(c.getInt(c.getColumnIndex(KEY_PERSONE)));
                st.setMax(c.getInt(c.getColumnIndex(KEY_MAX)));
                st.setOccupato(c.getInt(c.getColumnIndex(KEY_OCCUPATO)));
                st.setLibero(c.getInt(c.getColumnIndex(KEY_LIBERO)));

                // adding to lista storici
                storici.add(st);
            } while (c.moveToNext());
        }
        c.close();

        return storici;
    }

    /**
     * Updating a storico
     */
    public int updateStorico(Storico st) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID_BIBLIOTECA, st.getId_biblioteca());
        values.put(KEY_DATA_E_ORA, st.getData_e_ora());
        values.put(KEY_PERSONE, st.getPersone());
        values.put(KEY_MAX, st.getMax());
        values.put(KEY_OCCUPATO, st.getOccupato());
        values.put(KEY_LIBERO, st.getLibero());

        // updating row
        return db.update(TABLE_STORICO, values, KEY_ID + " = ?", new String[] { String.valueOf(st.getId()) });
    }

    /**
     * Deleting a storico
     */
    public void deleteStorico(long storico_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the single row with that id.
        db.delete(TABLE_STORICO, KEY_ID + " = ?", new String[] { String.valueOf(storico_id) });
    }

    public void closeDB() {
        // getReadableDatabase returns the helper's connection, opening one if needed, so closing
        // it ends the connection; later get*Database calls open a new one.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

}
