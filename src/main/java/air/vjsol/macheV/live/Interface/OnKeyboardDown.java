/*
 * Callback with a single no-argument method, onDown, for implementers to react to.
 */
package air.vjsol.macheV.live.Interface;

public interface OnKeyboardDown {
        void onDown();
}
