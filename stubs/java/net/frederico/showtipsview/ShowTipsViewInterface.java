/*
 * Stand-in for the outside tips-overlay library (net.frederico.showtipsview): the callback of a
 * ShowTipsView, called when the user presses its "Got it" button.
 */
package net.frederico.showtipsview;

public interface ShowTipsViewInterface {
    public void gotItClicked();
}
