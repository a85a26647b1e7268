/*
 * Static helpers that each commit a single fragment transaction on the container with the given
 * id. They either replace what the container holds or add on top of it, with or without a
 * back-stack entry named by tag.
 */
package obnelor.yaacov.advancedshopping.Fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {

    public static void replaceFragmentWithStack(FragmentManager fragmentManager, Fragment fragment, String tag, int id) {
        // commitAllowingStateLoss avoids the IllegalStateException thrown once the host's state is
        // saved, at the cost of the change being lost if the activity is later restored.
        fragmentManager.beginTransaction().replace(id, fragment).addToBackStack(tag).commitAllowingStateLoss();
    }
    public static void replaceFragmentWithoutStack(FragmentManager fragmentManager, Fragment fragment, int id) {
        fragmentManager.beginTransaction().replace(id, fragment).commitAllowingStateLoss();
    }
    public static void addFragmentWithStack(FragmentManager fragmentManager, Fragment fragment, String tag, int id) {
        fragmentManager.beginTransaction().add(id, fragment).addToBackStack(tag).commitAllowingStateLoss();
    }
    public static void addFragmentWithoutStack(FragmentManager fragmentManager, Fragment fragment, int id) {
        fragmentManager.beginTransaction().add(id, fragment).commitAllowingStateLoss();
    }
}
