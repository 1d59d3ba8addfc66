/*
 * Holds a library's int id and name with no checks of any kind, so a new instance has id 0 and a
 * null name until the setters run.
 */
package ixtavio.postibibliotecacafoscari.oggetti;

/**
 * Plain holder mirroring a row of the biblioteca table, one field per column.
 */
public class Biblioteca {
    private int id;
    private String nome;

    // constructors
    public Biblioteca() {
    }

    // setters & getters
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }
    public void setNome(String nome) {
        this.nome = nome;
    }
}
