/*
 * setPinnedHeaderView only stores the header view. This ListView's own overrides then measure it,
 * place it at the top and draw it after the rows. setHeaderTitle changes its text as the list
 * scrolls.
 */
package com.baidu.easyroot.appdownload.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that keeps its header view pinned at the top, drawn over the rows.
 */
public class PingTitleListView extends ListView {
    private View header;

    public PingTitleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        header = view;
        // Requests a new layout so onMeasure and onLayout size and place the new header before it
        // is drawn.
        requestLayout();
    }

    /**
     * Names the section of the first visible row.
     */
    void setHeaderTitle(int resId) {
        ((TextView) header).setText(resId);
        // Redraws so dispatchDraw paints the new text. This needs setPinnedHeaderView to have been
        // called first with a TextView; otherwise the cast or setText fails.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            // Measures the header with the list's own specs, so it gets the same width the list
            // was offered.
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (header != null) {
            // Placed at 0,0 within the list at its measured size, so it stays at the top edge
            // however far the rows scroll.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (header != null) {
            // Drawn after super.dispatchDraw, so it lies over the rows instead of under them.
            drawChild(canvas, header, getDrawingTime());
        }
    }
}
