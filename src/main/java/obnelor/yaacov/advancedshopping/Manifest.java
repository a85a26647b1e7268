package obnelor.yaacov.advancedshopping;

/**
 * Defines the permissions necessary for push messaging.
 */
public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE =
                "obnelor.yaacov.advancedshopping.permission.C2D_MESSAGE";
    }
}
