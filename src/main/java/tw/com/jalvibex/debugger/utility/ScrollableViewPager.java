/*
 * Adds nothing to ViewPager: both constructors only pass through, and the one taking an
 * AttributeSet is the one layout inflation calls.
 */
package tw.com.jalvibex.debugger.utility;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager the service editor's layout holds.
 */
public class ScrollableViewPager extends ViewPager {

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
