/*
 * Exercises BibliotecaAdapter on a real ViewPager. Pages added with titles take consecutive
 * positions, and lookup by view id either finds the view or gives null. Removing a page through
 * the pager shifts the later pages down and makes the removed view report POSITION_NONE.
 */
package ixtavio.postibibliotecacafoscari.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BibliotecaAdapterTest {

    @Test
    public void pagineConTitoli() {
        Context c = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(c);
        BibliotecaAdapter adapter = new BibliotecaAdapter();
        View economia = new View(c), scienze = new View(c), lingue = new View(c);
        economia.setId(10);
        scienze.setId(20);
        lingue.setId(30);
        // addView returns the new page's position: 0, 1 and 2 in insertion order.
        assertEquals(0, adapter.addView(economia, "Economia"));
        assertEquals(1, adapter.addView(scienze, "Scienze"));
        assertEquals(2, adapter.addView(lingue, "Lingue"));
        pager.setAdapter(adapter);

        assertEquals(3, adapter.getCount());
        assertEquals("Scienze", adapter.getPageTitle(1));
        assertSame(scienze, adapter.getViewById(20));
        assertTrue(adapter.viewEsiste(30));
        assertFalse(adapter.viewEsiste(40));
        assertNull(adapter.getViewById(40));

        // Removing Scienze returns its old position, 1. Lingue moves from 2 to 1 and keeps its
        // title, and the pager still holds the same adapter.
        assertEquals(1, adapter.removeView(pager, scienze));
        assertSame(adapter, pager.getAdapter());
        assertEquals(2, adapter.getCount());
        assertSame(lingue, adapter.getView(1));
        assertEquals("Lingue", adapter.getPageTitle(1));
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(scienze));
        assertEquals(1, adapter.getItemPosition(lingue));
    }
}
