/*
 * Callback that receives a keyboard height together with an orientation value.
 */
package air.vjsol.macheV.live.Interface;

public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
}
