/*
 * Callback contract with a single parameterless request to ask for a permission.
 */
package air.vjsol.macheV.live.Interface

interface PermissionInterface {
    fun askPermission()
}
