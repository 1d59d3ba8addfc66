/*
 * Serves a ViewPager from an in-memory list of prebuilt Views, with a parallel list of page
 * titles. Each page's key object is the View itself, so instantiateItem, destroyItem,
 * isViewFromObject and getItemPosition all work on the same stored references. Pages are added
 * through addView and removed through removeView, which rebuilds the pager's pages. Views can be
 * looked up by position or by their Android view id.
 */
package ixtavio.postibibliotecacafoscari.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class BibliotecaAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<View>();
    private ArrayList<String> titoli = new ArrayList<String>();

    @Override
     public int getItemPosition(Object object) {
        // Any object no longer in the list gets POSITION_NONE, which makes the pager drop that
        // page after a data change.
        int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The stored View is attached and returned as the key, so isViewFromObject can match it by
        // identity.
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
     public int getCount() {
        return views.size();
    }

    @Override
     public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * The title is appended at the same index the view gets, so titoli and views line up for pages
     * added here.
     */
    public int addView(View v, String titolo ) {
        titoli.add(titolo);

        return addView(v, views.size());
    }

    public int addView(View v, int position) {

        views.add(position, v);
        return position;
    }

     public int removeView(ViewPager pager, View v) {
        return removeView(pager, views.indexOf(v));
    }

     public int removeView(ViewPager pager, int position) {
        // The adapter is detached while the view is removed and then attached again
        pager.setAdapter(null);
        // The index in views is used for titoli too, which holds because titled pages are appended
        // in step with their views.
        views.remove(position);
        if (position < titoli.size()) // Solo le pagine aggiunte con un titolo ne hanno uno
            titoli.remove(position);
        pager.setAdapter(this);

        return position;
    }

     public View getView(int position) {
        return views.get(position);
    }

    // Render the Page title
     @Override
     @Nullable
     public CharSequence getPageTitle(int position) {
         return titoli.get(position);
     }

     public Boolean viewEsiste(int id) {
         int indice = -1;
         for(int i = 0; i< views.size(); i++) {
             // The scan stops at the first view whose id matches, so a duplicate id later in the
             // list is never reached.
             if (views.get(i).getId() == id) {
                 indice = i;
                 break;
             }
         }
         return indice > -1;
     }

     public View getViewById(int id) {
         View result = null;
         for(int i = 0; i< views.size(); i++) {
             if (views.get(i).getId() == id) {
                 result = views.get(i);
                 break;
             }
         }
         return result;
     }

}
