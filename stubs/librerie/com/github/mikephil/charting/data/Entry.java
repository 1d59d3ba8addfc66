// Stand-in for MPAndroidChart's Entry, which no registry here serves: only the type that
// PersoneFormatter names, with no members, since nothing calls any.
package com.github.mikephil.charting.data;

public class Entry {
}
