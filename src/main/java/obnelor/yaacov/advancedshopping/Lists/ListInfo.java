/*
 * Bean holding a list's name, key, timeStamp and owner. A higher timeStamp means more recently
 * used: in the test, "Groceries" at 2000 is opened at sign-in rather than "Old" at 1000. owner
 * holds the owning user's uid.
 */
package obnelor.yaacov.advancedshopping.Lists;

/**
 * One list's information: kept in the local ListInfo table and, as a bean, under listsInfo in
 * Firebase.
 */
public class ListInfo {
    private String name;
    private String key;
    private long timeStamp;
    private String owner;

    public ListInfo() {
    }

    public ListInfo(String name, String key, long timeStamp, String owner) {
        this.name = name;
        this.key = key;
        this.timeStamp = timeStamp;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
