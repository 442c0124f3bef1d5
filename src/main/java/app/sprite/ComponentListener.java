/*
 * Callbacks through which a Component reports its next, previous and confirm keys.
 */
package app.sprite;

public interface ComponentListener {
    void onConfirm(Component component);

    void onNext(Component component);

    void onPrevious(Component component);
}
