/*
 * Callback contract through which an implementer is told to change a visibility state.
 */
package air.vjsol.macheV.live.Interface

interface BottomNavigationListener {
    fun changeState(visibility: Boolean)
}
