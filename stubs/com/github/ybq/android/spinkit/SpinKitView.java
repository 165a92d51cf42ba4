// Stand-in for SpinKit's SpinKitView, which Maven Central does not serve: a plain
// indeterminate ProgressBar, the loading spinner that the layout shows.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    /**
     * Ignores SpinKit style and colour attributes, unlike SpinKitView.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
