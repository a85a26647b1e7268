package obnelor.yaacov.advancedshopping.ListRecycler;

/**
 * Row kinds: ITEM_NONE is the header value of a plain item; the others are the adapter's view
 * types.
 */
public enum CellType {
    ITEM_NONE(0),
    ITEM_CELL(1),
    ITEM_CHECKED(2),
    ITEM_HEADER(3),
    ITEM_CHECKED_HEADER(4);

    private final int value;

    CellType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
