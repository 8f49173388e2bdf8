package air.vjsol.macheV.live.Model

/**
 * Single app-wide holder of a review flag and an id, created eagerly; logout resets both.
 */
class ReviewManager private constructor() {

    //レビュー可能かどうか
    var canReview = false

    var id: String = ""

    companion object {
        private val mInstance = ReviewManager()

        @Synchronized
        fun getInstance(): ReviewManager {
            return mInstance
        }
    }

    fun logout() {
        canReview = false
        id = ""
    }

}
