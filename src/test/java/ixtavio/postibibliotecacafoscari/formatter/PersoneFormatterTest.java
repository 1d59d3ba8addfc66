/*
 * Checks that PersoneFormatter prints counts without decimals and rounds halves to even: 12.5
 * gives 12 and 13.5 gives 14.
 */
package ixtavio.postibibliotecacafoscari.formatter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PersoneFormatterTest {

    @Test
    public void personeSenzaDecimaliArrotondateAlPari() {
        PersoneFormatter f = new PersoneFormatter();
        assertEquals("1500", f.getFormattedValue(1500f, null, 0, null));
        assertEquals("12", f.getFormattedValue(12.5f, null, 0, null));
        assertEquals("14", f.getFormattedValue(13.5f, null, 0, null));
    }
}
