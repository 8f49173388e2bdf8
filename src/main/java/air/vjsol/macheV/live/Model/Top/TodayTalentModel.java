/*
 * Builds talent entries with id, code and image URL from a JSON array, giving an empty list for a
 * null or empty array.
 */
package air.vjsol.macheV.live.Model.Top;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayTalentModel {
    private String talentCode;
    private String talentId;
    private String talentImage;

    public String getTalentImage() {
        return talentImage;
    }

    public String getTalentCode() {
        return talentCode;
    }

    public String getTalentId() {
        return talentId;
    }

    public ArrayList<TodayTalentModel> createTodayTalent(JSONArray talentsArray) {
        ArrayList<TodayTalentModel> list = new ArrayList<>();

        if (talentsArray == null)
            return list;

        if (talentsArray.length() < 1)
            return list;

        for (int i = 0; i < talentsArray.length(); i++) {
            JSONObject talent = talentsArray.optJSONObject(i);
            TodayTalentModel todayTalentModel = new TodayTalentModel();

            todayTalentModel.talentId = talent.optString("id");
            todayTalentModel.talentCode = talent.optString("code");
            todayTalentModel.talentImage = talent.optString("img_url");

            list.add(todayTalentModel);
        }
        return list;
    }
}
