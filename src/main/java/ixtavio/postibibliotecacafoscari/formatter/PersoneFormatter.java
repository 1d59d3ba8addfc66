/*
 * Formats MPAndroidChart value labels as whole numbers, so a people count such as 12.0 is shown as
 * "12".
 */
package ixtavio.postibibliotecacafoscari.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class PersoneFormatter implements IValueFormatter
{

    private DecimalFormat mFormat;

    public PersoneFormatter ()
    {
        // The pattern has no fraction digits, so fractions are rounded with DecimalFormat's
        // default half-even mode, e.g. 12.6 becomes "13" and 12.5 becomes "12".
        mFormat = new DecimalFormat("###");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

        return mFormat.format(value);
    }

    public int getDecimalDigits() {
        return 0;
    }
}
