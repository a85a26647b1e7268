/*
 * Adds no behaviour to RecyclerView and only forwards the three view constructors. The one taking
 * an AttributeSet is the one that lets it be inflated from a layout file.
 */
package obnelor.yaacov.advancedshopping.ListRecycler;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The main list view (activity_main). A plain RecyclerView for now.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
