/*
 * Maps each object of a recommendation comment array to one TalentRecomenndationsModel and keeps
 * the array order. createRecommendationsList is an instance method that reads none of its
 * receiver's fields, so any instance, even a fresh empty one, works as the factory. Only that
 * method writes the fields, and the getters just return them.
 */
package air.vjsol.macheV.live.Model.Menu.ProfileTalent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A recommendation comment on a talent, from "comment_list".
 */
public class TalentRecomenndationsModel {
    private String recommendationId;
    private String recommendationCommentId;
    private String recommendationNickName;
    private String recommendationUserImage;
    private String recommendationComment;

    /**
     * The male_member_id of the member who wrote the comment.
     */
    public String getRecommendationId() {
        return recommendationId;
    }

    public String getRecommendationCommentId() {
        return recommendationCommentId;
    }

    public String getRecommendationNickName() {
        return recommendationNickName;
    }

    public String getRecommendationUserImage() {
        return recommendationUserImage;
    }

    public String getRecommendationComment() {
        return recommendationComment;
    }

    public ArrayList<TalentRecomenndationsModel> createRecommendationsList(JSONArray recommendations) {
        ArrayList<TalentRecomenndationsModel> list = new ArrayList<>();

        // A null array gives an empty list, never null.
        if (recommendations == null)
            return list;

        for (int i = 0; i < recommendations.length(); i++) {
            JSONObject recommendation = recommendations.optJSONObject(i);
            TalentRecomenndationsModel model = new TalentRecomenndationsModel();
            // Each field comes from one key. A missing key gives "" through optString, so no
            // string of a built row is null.
            model.recommendationId = recommendation.optString("male_member_id");
            model.recommendationCommentId = recommendation.optString("comment_id");
            model.recommendationNickName = recommendation.optString("nick_name");
            model.recommendationUserImage = recommendation.optString("img_url");
            model.recommendationComment = recommendation.optString("comment");
            list.add(model);
        }
        return list;
    }
}
