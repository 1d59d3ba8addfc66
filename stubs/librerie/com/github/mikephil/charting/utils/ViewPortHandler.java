// Stand-in for MPAndroidChart's ViewPortHandler, which no registry here serves: only the type that
// PersoneFormatter names, with no members, since nothing calls any.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
