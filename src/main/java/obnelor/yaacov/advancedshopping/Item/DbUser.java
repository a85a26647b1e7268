/*
 * Bean holding a user's name and email. The sign-up test reads these back under users/uid/name and
 * users/uid/email.
 */
package obnelor.yaacov.advancedshopping.Item;

/**
 * A user as stored under users/usrId in Firebase.
 */
public class DbUser {
    private String name;
    private String email;

    public DbUser() {
    }

    public DbUser(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
