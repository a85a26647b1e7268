/*
 * Holds an edit flag together with the id and name of the user it concerns. It is written in bean
 * form: a no-argument constructor plus a getter and setter for each field. The two-argument
 * constructor leaves usrName null.
 */
package obnelor.yaacov.advancedshopping.Item;

/**
 * The edit flag of a list, under listsInfo/listKey/edit: who is writing the list now.
 */
public class DbEdit {
    private boolean edit;
    private String userId;
    private String usrName;

    public DbEdit() {
    }

    public DbEdit(boolean edit, String userId) {
        this.edit = edit;
        this.userId = userId;
    }

    public DbEdit(boolean edit, String userId, String usrName) {
        this.edit = edit;
        this.userId = userId;
        this.usrName = usrName;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsrName() {
        return usrName;
    }

    public void setUsrName(String usrName) {
        this.usrName = usrName;
    }
}
