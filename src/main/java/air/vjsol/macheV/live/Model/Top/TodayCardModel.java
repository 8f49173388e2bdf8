/*
 * Turns the "events" array of a reply into card models, one per event, each with its code, name,
 * image, time and a talent list built by TodayTalentModel. A null reply or a missing "events"
 * array gives an empty list.
 */
package air.vjsol.macheV.live.Model.Top;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayCardModel {
    /**
     * Used only as a factory for the talent lists of the cards built here.
     */
    TodayTalentModel todayTalentModel = new TodayTalentModel();
    private String todayCardCode;
    private String todayCardName;
    private String todayCardImage;
    private String todayCardTime;
    private ArrayList<TodayTalentModel> todayTalentModels = new ArrayList<>();

    public String getTodayCardCode() {
        return todayCardCode;
    }

    public String getTodayCardName() {
        return todayCardName;
    }

    public String getTodayCardImage() {
        return todayCardImage;
    }

    public String getTodayCardTime() {
        return todayCardTime;
    }

    public ArrayList<TodayTalentModel> getTodayTalentModels() {
        return todayTalentModels;
    }

    public ArrayList<TodayCardModel> createTodayCards(JSONObject response) {
        ArrayList<TodayCardModel> list = new ArrayList<>();

        if (response == null)
            return list;

        if (!response.has("events"))
            return list;

        JSONArray eventsArray = response.optJSONArray("events");

        if (eventsArray == null)
            return list;

        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject event = eventsArray.optJSONObject(i);
            TodayCardModel todayCardModel = new TodayCardModel();

            todayCardModel.todayCardCode = event.optString("code");
            todayCardModel.todayCardName = event.optString("name");
            todayCardModel.todayCardImage = event.optString("img_url");
            todayCardModel.todayCardTime = event.optString("time");
            // A missing or empty "talents" array gives the card an empty talent list, never null.
            todayCardModel.todayTalentModels = todayTalentModel.createTodayTalent(event.optJSONArray("talents"));

            list.add(todayCardModel);
        }
        return list;
    }
}
