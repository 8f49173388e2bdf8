/*
 * Keeps broadcast-setup state in one process-wide object: scalar fields plus lists of backgrounds
 * and events that any caller reads and changes directly.
 */
package air.vjsol.macheV.live.DataManager

import air.vjsol.macheV.live.Model.Broadcaster.PrepBackground
import air.vjsol.macheV.live.Model.Broadcaster.PrepEvent

object  Singleton {
    var id : String = ""
    var url : String = ""
    var index : Int = -1
    var deletable : Boolean = false
    var isAllowPortrait : Boolean = false
    var listOfBackgrounds : ArrayList<PrepBackground> = ArrayList<PrepBackground>()
    var listOfEvents : ArrayList<PrepEvent> = ArrayList<PrepEvent>()

    /**
     * Unlike clear, this restores index to -1 but leaves the contents of both lists in place.
     */
    fun clearVars() {
        id = ""
        url = ""
        index = -1
        deletable = false
        isAllowPortrait = false
    }

    // Resets the state and lists but keeps the current index
    fun clear() {
        id = ""
        url = ""
        deletable = false
        isAllowPortrait = false
        listOfBackgrounds.clear()
        listOfEvents.clear()
    }
}
