/*
 * Contract for a screen whose listing can be reloaded on demand.
 */
package toto.com.totofilemanager;

public interface CurrentFragment {
    void refresh();
}
