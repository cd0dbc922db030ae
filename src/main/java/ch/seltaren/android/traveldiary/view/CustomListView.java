/*
 * Adds nothing to ListView. Its single constructor takes an attribute set, which is the form
 * layout inflation calls.
 */
package ch.seltaren.android.traveldiary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The timeline's list.
 */
public class CustomListView extends ListView {

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
