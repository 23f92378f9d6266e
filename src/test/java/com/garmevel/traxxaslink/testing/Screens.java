package com.garmevel.traxxaslink.testing;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** Lists as a user reads and taps them (with Harness for the start, the screens and the time between). */
public final class Screens {
    private Screens() {
    }

    /** Taps the row of the list that shows the text. */
    public static void tapRow(ListView list, String text) {
        int position = rowWith(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Harness.waitFor(() -> false, 0.1);
    }

    /** The position of the first row showing the text, failing when none does. */
    public static int rowWith(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (shows(adapter.getView(i, null, list), text)) {
                return i;
            }
        }
        fail("no row shows " + text);
        return -1;
    }

    /** Whether the view or one inside it shows the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
