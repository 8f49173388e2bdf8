/*
 * Turns the followers_list and related_talents arrays of a talent profile into rows of the same
 * FollowersModel type, one row per array entry and in array order. Both builders are instance
 * methods that never read their receiver's fields, so any FollowersModel can act as the factory.
 * Rows are filled only by these builders, and the getters just read them back.
 */
package air.vjsol.macheV.live.Model.Menu.ProfileTalent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of a talent's follower list and of its related talents. FollowersModel is an inner class,
 * built as TalentFollowersFragmentModel().FollowersModel().
 */
public class TalentFollowersFragmentModel {

    public class FollowersModel {
        private String followerId;
        private String followerName;
        private String followerImageUrl;
        private boolean followerIsTalent;

        /**
         * The talent id when the follower is a talent.
         */
        public String getFollowerId() {
            return followerId;
        }

        public String getFollowerName() {
            return followerName;
        }

        /**
         * "" means no image.
         */
        public String getFollowerImageUrl() {
            return followerImageUrl;
        }

        public boolean isFollowerIsTalent() {
            return followerIsTalent;
        }

        /**
         * An entry of "followers_list".
         */
        public ArrayList<FollowersModel> createFollowersList(JSONArray talentFollowers) {
            ArrayList<FollowersModel> list = new ArrayList<>();

            // A null array gives an empty list rather than null, so callers can iterate the result
            // directly.
            if (talentFollowers == null)
                return list;

            for (int i = 0; i < talentFollowers.length(); i++) {
                JSONObject follower = talentFollowers.optJSONObject(i);
                // The row is made inside the inner class, so it is bound to the same outer
                // instance as the factory it was built from.
                FollowersModel followersModel = new FollowersModel();
                // optString gives "" for a missing key, so an absent id, name or img_url becomes
                // an empty string and never null.
                followersModel.followerId = follower.optString("id");
                followersModel.followerName = follower.optString("name");
                followersModel.followerImageUrl = follower.optString("img_url");
                // A missing or non-boolean is_talent reads as false, so the follower is treated as
                // an ordinary member.
                followersModel.followerIsTalent = follower.optBoolean("is_talent", false);
                list.add(followersModel);
            }
            return list;
        }

        /**
         * An entry of "related_talents"; each one is a talent.
         */
        public ArrayList<FollowersModel> createRelatedList(JSONArray relatedTalents) {
            ArrayList<FollowersModel> list = new ArrayList<>();

            if (relatedTalents == null)
                return list;

            for (int i = 0; i < relatedTalents.length(); i++) {
                JSONObject talent = relatedTalents.optJSONObject(i);
                FollowersModel followersModel = new FollowersModel();
                followersModel.followerId = talent.optString("id");
                followersModel.followerName = talent.optString("name");
                followersModel.followerImageUrl = talent.optString("img_url");
                // Related entries are not asked for is_talent: every row here is marked as a
                // talent whatever its entry holds.
                followersModel.followerIsTalent = true;
                list.add(followersModel);
            }
            return list;
        }
    }
}
