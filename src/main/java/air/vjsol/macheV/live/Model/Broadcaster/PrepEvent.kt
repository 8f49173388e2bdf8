/*
 * Plain holder for one prepared event's ids, name, url and two permission flags.
 */
package air.vjsol.macheV.live.Model.Broadcaster

class PrepEvent
{
    var id = ""
    var varEventPerformerId = ""
    var varEventBroadcastId = ""
    var varEventBroadcastPerfomerId = ""
    var name = ""
    var url = ""
    var canDoFree = false
    var canDoOfficial = false
}
