/*
 * Holds one row of the storico table, with one field per column that DatabaseHelper writes and
 * reads. DatabaseHelper builds instances with the no-argument constructor and fills every field
 * through the setters while walking a cursor. For inserts and updates it reads the values back
 * through the getters, and the full constructor sets all seven fields at once.
 */
package ixtavio.postibibliotecacafoscari.oggetti;

public class Storico {
    /**
     * createStorico does not write this field; the database assigns the id, and getStorico and
     * getAllStorici fill it when reading.
     */
    private int id;
    /**
     * Holds the id of the matching row in the biblioteca table.
     */
    private int id_biblioteca;
    /**
     * Stored in the data_e_ora column and read back with Cursor.getLong, so its full long range is
     * kept.
     */
    private long data_e_ora;
    private int persone;
    private int max;
    private int occupato;
    private int libero;

    // constructors
    public Storico() {
    }

    public Storico(int id, int id_biblioteca, long data_e_ora, int persone, int max, int occupato, int libero) {
        this.id = id;
        this.id_biblioteca = id_biblioteca;
        this.data_e_ora = data_e_ora;
        this.persone = persone;
        this.max = max;
        this.occupato = occupato;
        this.libero = libero;
    }

    // setters & getters
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public int getId_biblioteca() {
        return id_biblioteca;
    }
    public void setId_biblioteca(int id_biblioteca) {
        this.id_biblioteca = id_biblioteca;
    }

    public long getData_e_ora() {
        return data_e_ora;
    }
    public void setData_e_ora(long data_e_ora) {
        this.data_e_ora = data_e_ora;
    }

    public int getPersone() {
        return persone;
    }
    public void setPersone(int persone) {
        this.persone = persone;
    }

    public int getMax() {
        return max;
    }
    public void setMax(int max) {
        this.max = max;
    }

    public int getOccupato() {
        return occupato;
    }
    public void setOccupato(int occupato) {
        this.occupato = occupato;
    }

    public int getLibero() {
        return libero;
    }
    public void setLibero(int libero) {
        this.libero = libero;
    }

    @Override
    public String toString() {
        // All seven fields are printed in declaration order, which makes a row easy to inspect
        // when logged.
        return "Storico{" +
                "id=" + id +
                ", id_biblioteca=" + id_biblioteca +
                ", data_e_ora=" + data_e_ora +
                ", persone=" + persone +
                ", max=" + max +
                ", occupato=" + occupato +
                ", libero=" + libero +
                '}';
    }
}
