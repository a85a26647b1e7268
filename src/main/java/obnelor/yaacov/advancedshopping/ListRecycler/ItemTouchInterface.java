/*
 * Callbacks CustomItemTouchHelper makes on view holders for finished drags, swipes and delete-icon
 * taps.
 */
package obnelor.yaacov.advancedshopping.ListRecycler;

public interface ItemTouchInterface {

    boolean itemTouchMove(int startMovPos, int destMovPos);

    void itemTouchSwipe(int position, int type, int direction);

    void itemTouchDelete(int position);
}
