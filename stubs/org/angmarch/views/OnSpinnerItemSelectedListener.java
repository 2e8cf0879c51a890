// Replacement for org.angmarch.views (not served here): told when the user picks a NiceSpinner item.
package org.angmarch.views;

import android.view.View;

public interface OnSpinnerItemSelectedListener {
    void onItemSelected(NiceSpinner parent, View view, int position, long id);
}
