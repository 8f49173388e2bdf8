/*
 * Holds one process-wide, eagerly created set of uploaded image ids and URLs that callers read and
 * overwrite directly through getInstance.
 */
package air.vjsol.macheV.live.DataManager

class ImageUploadManager private constructor() {

    var roomId: String = ""
    var roomUrl: String = ""
    var deletable: Boolean = true

    var radioId: String = ""
    var radioUrl: String = ""

    var imgId: String = ""
    var imgUrl: String = ""

    var coverId: String = ""
    var coverUrl: String = ""

    var talentImgId: String = ""
    var talentImgUrl: String = ""
    var talentGalleryId: String = ""

    /**
     * Resets only the room and radio fields, leaving the image, cover and talent fields as they
     * are. deletable becomes false, unlike its initial true.
     */
    fun clear() {
        roomId = ""
        roomUrl = ""
        deletable = false
        radioId = ""
        radioUrl = ""
    }

    companion object {
        private val mInstance = ImageUploadManager()

        @Synchronized
        fun getInstance(): ImageUploadManager {
            return mInstance
        }
    }

}
