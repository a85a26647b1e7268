/*
 * Enum of the Firebase node and field names used to build database paths; toString gives the
 * stored name string.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

/**
 * All the parameter names in the Firebase Database
 */

public enum DbConst {
    lists("lists"),
    position("position"),
    checked("checked"),
    itemPic("itemPic"),
    users("users"),
    listsInfo("listsInfo"),
    version("version"),
    text("text"),
    timeStamp("timeStamp"),
    email("email"),
    picDefault("picDefault"),
    /**
     * The constant is called names but maps to the field "name", so every path built from it uses
     * "name".
     */
    names("name"),
    edit("edit");


    private final String name;

    DbConst(String s) {
        name = s;
    }

    public String toString() {
        return this.name;
    }
}
