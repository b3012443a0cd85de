/*
 * Abstract horizontal scroll view that also receives adapter item-selection callbacks, leaving
 * those callback methods to subclasses.
 */
package app.core;

import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

public abstract class ItemSelectingScrollView extends HorizontalScrollView implements AdapterView.OnItemSelectedListener {
   protected ItemSelectingScrollView() {
      super(null);
   }
}
