/*
 * Drives drag and swipe gestures on the list's RecyclerView and paints feedback under swiping
 * rows. Unchecked item cells can be dragged up or down and swiped both ways; checked cells can
 * only be swiped; other view types get neither. A drag is tracked through onMove and reported
 * once, on drop in clearView, to the view holder through ItemTouchInterface, and swipes go to the
 * same interface from onSwiped. During a left swipe onChildDraw stops the row at a fifth of its
 * width and hooks a touch listener on the RecyclerView that reports taps on the drawn delete icon.
 */
package obnelor.yaacov.advancedshopping.ListRecycler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnPixelDipConversion;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnVectorDrawable;
import obnelor.yaacov.advancedshopping.R;

public class CustomItemTouchHelper extends ItemTouchHelper.Callback {

    /**
     * -1 until the first drag; moving stays true from the first onMove until clearView ends the
     * drag.
     */
    private int startMovePos = -1;
    private boolean moving;

    /**
     * Returning zero for both flags, as happens for any view type not listed below, makes the row
     * ignore both gestures.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = 0;
        int dragFlags = 0;

        int viewType = viewHolder.getItemViewType();

        if (viewType == CellType.ITEM_CELL.getValue()) {
            swipeFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        } else if (viewType == CellType.ITEM_CHECKED.getValue()) {
            swipeFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
            dragFlags = 0;
        }

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only holders implementing ItemTouchInterface hear about swipes; direction is
        // ItemTouchHelper.LEFT or RIGHT, the only swipe flags allowed.
        if (viewHolder instanceof ItemTouchInterface) {
            ItemTouchInterface itemTouchInterface = (ItemTouchInterface) viewHolder;
            itemTouchInterface.itemTouchSwipe(viewHolder.getAdapterPosition(), viewHolder.getItemViewType(), direction);
            Log.d("onSwiped:", viewHolder.toString() + "," + direction);
        }
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // Keeps a dragged item among rows of its own view type; a target of another type, such as
        // a checked row, is skipped.
        return current.getItemViewType() == target.getItemViewType();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        //onMove get called during the drag motion
        //remember where the drag started so the whole move can be reported on drop

        recyclerView.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // getLayoutPosition still gives the row's place from the last layout pass, while the
        // adapter position already includes the move just notified; dragging a row from 2 to 5
        // fires onMove several times but records 2 only once.
        if (!moving) {
            startMovePos = viewHolder.getLayoutPosition();
            moving = true;
        }


        Log.e("itemTouchMove", "" + viewHolder.getAdapterPosition());
        // Returning true tells ItemTouchHelper the row now sits at the target position.
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        Log.e("onAnimationDone", "" + viewHolder.getAdapterPosition());
        // A move is reported only when the final position differs from the start; moving is reset
        // at the end of every drag, so a drag dropped where it started doesn't spoil the next one.
        if (moving && startMovePos != viewHolder.getAdapterPosition()) {
            //report the finished move
            if (viewHolder instanceof ItemTouchInterface) {
                ItemTouchInterface itemTouchInterface = (ItemTouchInterface) viewHolder;
                // For the drag from 2 to 5 this calls itemTouchMove(2, 5); the boolean it returns
                // isn't used here.
                itemTouchInterface.itemTouchMove(startMovePos, viewHolder.getAdapterPosition());
            }
        }
        moving = false;
        // A swipe that ended, was cancelled or whose row was recycled no longer shows the delete
        // icon, so its tap listener goes too.
        recyclerView.setOnTouchListener(null);
    }


    @Override
    public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        final View itemView = viewHolder.itemView;
        // Row height and width in pixels from its bounds inside the RecyclerView; widthCell splits
        // the width into fifths, so 1000 px gives 200.
        final float height = (itemView.getBottom() - itemView.getTop());
        final float width = (itemView.getRight() - itemView.getLeft());
        final float widthCell = width / 5;

        float middleY = height / 2 + itemView.getTop();
        Paint paint = new Paint();
        // 127 of 255 draws the faded copy and the strike line at about half opacity.
        int alpha = 127;


        // Delete icon's left edge sits at 4.2 fifths of the width, 840 px for a 1000 px row.
        final float delMidX = (float) (widthCell * 4.2);
        final float delLeft = widthCell * 2;
        final float delRight = (float) (widthCell * 2.7);
        final float delTop = height / 5 + itemView.getTop();
        final float delBottom = itemView.getBottom() - height / 5;

        Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);


        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            //draw swipe pic to right drag
            if (viewHolder.getItemViewType() == CellType.ITEM_CELL.getValue()) {

                //draw shadow effect
                itemView.buildDrawingCache();
                // The cache captures the row as it looks now, and it is drawn at the row's unmoved
                // left and top, so a faded copy stays behind while the row slides right.
                Bitmap bitmap = itemView.getDrawingCache();
                // A position of -1 means the row no longer has an adapter position, so nothing is
                // drawn for it.
                if (dX > 0 && viewHolder.getAdapterPosition() > -1) {

                    paint.setAlpha(alpha);
                    c.drawBitmap(bitmap, itemView.getLeft(), itemView.getTop(), paint);
                    paint.setColor(Color.BLACK);

                    //draw strike-through line across the item
                    paintLine.setStyle(Paint.Style.STROKE);
                    FnPixelDipConversion fnPixelDipConversion = new FnPixelDipConversion();
                    float lineWidth = fnPixelDipConversion.convertDpToPixel(2f);
                    paintLine.setStrokeWidth(lineWidth);
                    paintLine.setColor(Color.BLACK);
                    paintLine.setAlpha(alpha);
                    c.drawLine(itemView.getLeft() , middleY, itemView.getRight() , middleY, paintLine);
                }
            } else if (viewHolder.getItemViewType() == CellType.ITEM_CHECKED.getValue()) {
                if (dX > 0 && viewHolder.getAdapterPosition() > -1) {
                    Bitmap icon;
                    FnVectorDrawable fnVectorDrawable = new FnVectorDrawable();
                    icon = fnVectorDrawable.getBitmapFromVectorDrawable(recyclerView.getContext(), R.drawable.recyler);

                    // Recycle icon box runs from 2 to 2.7 fifths across and over the middle three
                    // fifths down: a 1000 by 100 px row at top 0 gives 400 to 540 across and 20 to
                    // 80 down.
                    final float left = widthCell * 2;
                    final float right = (float) (widthCell * 2.7);
                    final float top = height / 5 + itemView.getTop();
                    final float bottom = itemView.getBottom() - height / 5;

                    RectF icon_dest = new RectF(left, top, right, bottom);

                    c.drawBitmap(icon, null, icon_dest, paint);
                }
            }

            //Draw delete icon
            if (dX < 0) {
                Bitmap icon;
                FnVectorDrawable fnVectorDrawable = new FnVectorDrawable();
                icon = fnVectorDrawable.getBitmapFromVectorDrawable(recyclerView.getContext(), R.drawable.ic_delete_sweep_red_24dp);

                final float left = delMidX;
                // Inset 1.3 fifths of the height top and bottom and ending widthCell / 2.5 before
                // the right edge: the same row gives 840 to 920 across and 26 to 74 down.
                final float top = (float) (itemView.getTop() + height / 5 * 1.3);
                final float right = (float) (itemView.getRight() - widthCell / 2.5);
                final float bottom = (float) (itemView.getBottom() - height / 5 * 1.3);

                final RectF icon_dest = new RectF(left, top, right, bottom);

                c.drawBitmap(icon, null, icon_dest, paint);

                //stop the swipe at a fifth of the width and listen for taps on the delete icon
                float max = Math.max(dX, viewHolder.itemView.getWidth() * -1 / 5);

                if (dX < max) {
                    dX = max;

                    // The listener replaces any earlier touch listener on the whole RecyclerView
                    // and is installed on every frame while the swipe is clamped; clearView
                    // removes it.
                    View.OnTouchListener swipeEvent = new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {

                                case MotionEvent.ACTION_DOWN:
                                    v.performClick();
                                    // Event coordinates are relative to the RecyclerView, the same
                                    // space as icon_dest, which is built from the row's top and
                                    // bottom there.
                                    Point p = new Point((int) event.getX(), (int) event.getY());
                                    if (icon_dest.contains(p.x, p.y)) {
                                        Log.e("onTouch", "Recycler Touch");

                                        if (viewHolder instanceof ItemTouchInterface) {
                                            ItemTouchInterface itemTouchInterface = (ItemTouchInterface) viewHolder;
                                            itemTouchInterface.itemTouchDelete(viewHolder.getAdapterPosition());
                                        }

                                    }
                            }
                            // Returning false leaves the event to the RecyclerView's own touch
                            // handling, so scrolling and item touches still work.
                            return false;
                        }
                    };

                    recyclerView.setOnTouchListener(swipeEvent);
                }
            }

        }

        // super translates the row by dX, so the clamped value holds the row at a fifth of its
        // width while the delete icon stays visible.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    }
}
