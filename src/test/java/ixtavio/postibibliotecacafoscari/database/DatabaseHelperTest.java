/*
 * Runs DatabaseHelper on Robolectric's SQLite and covers create, read, update and delete for
 * libraries and for Storico rows. The expected ids assume an empty database at the start of each
 * test. Storico rows are compared through toString, so every field they print must match.
 */
package ixtavio.postibibliotecacafoscari.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ixtavio.postibibliotecacafoscari.oggetti.Biblioteca;
import ixtavio.postibibliotecacafoscari.oggetti.Storico;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private static Biblioteca biblioteca(String nome) {
        Biblioteca b = new Biblioteca();
        b.setNome(nome);
        return b;
    }

    @Test
    public void biblioteche() {
        // getMaxIdBiblioteca gives 1 on an empty table and 3 after two inserts, which use ids 1
        // and 2. So it is expected to return the next id to use, not the largest stored one.
        assertEquals(1, db.getMaxIdBiblioteca());
        int economia = db.createBiblioteca(biblioteca("Economia"));
        db.createBiblioteca(biblioteca("Scienze"));
        assertEquals(3, db.getMaxIdBiblioteca());

        assertEquals(economia, db.getBiblioteca("Economia").getId());
        assertTrue(db.checkBibliotecaExists("Scienze"));
        assertFalse(db.checkBibliotecaExists("Lingue"));
        assertNull(db.getBiblioteca("Lingue"));
        assertEquals(2, db.getAllBiblioteche().size());

        Biblioteca rinominata = db.getBiblioteca("Economia");
        rinominata.setNome("Economia San Giobbe");
        // updateBiblioteca returns the number of rows changed, 1. The row keeps its id and is no
        // longer found under the old name.
        assertEquals(1, db.updateBiblioteca(rinominata));
        assertFalse(db.checkBibliotecaExists("Economia"));
        assertEquals(economia, db.getBiblioteca("Economia San Giobbe").getId());

        db.deleteBiblioteca(economia);
        List<Biblioteca> rimaste = db.getAllBiblioteche();
        assertEquals(1, rimaste.size());
        assertEquals("Scienze", rimaste.get(0).getNome());
    }

    @Test
    public void storici() {
        // The id passed as 0 is expected to be replaced by the generated one; the first row reads
        // back with id 1.
        db.createStorico(new Storico(0, 7, 1700000000000L, 50, 200, 25, 75));
        long id = db.createStorico(new Storico(0, 9, 1700000300000L, 10, 100, 10, 90));

        Storico letto = db.getStorico(id);
        assertEquals(new Storico((int) id, 9, 1700000300000L, 10, 100, 10, 90).toString(), letto.toString());
        List<Storico> tutti = db.getAllStorici();
        assertEquals(new Storico(1, 7, 1700000000000L, 50, 200, 25, 75).toString(), tutti.get(0).toString());
        assertEquals(letto.toString(), tutti.get(1).toString());

        letto.setPersone(11);
        letto.setOccupato(11);
        assertEquals(1, db.updateStorico(letto));
        assertEquals(letto.toString(), db.getStorico(id).toString());
        // Updating the second row must leave row 1 unchanged, with persone still 50.
        assertEquals(50, db.getStorico(1).getPersone());

        db.deleteStorico(1);
        assertEquals(1, db.getAllStorici().size());
    }
}
