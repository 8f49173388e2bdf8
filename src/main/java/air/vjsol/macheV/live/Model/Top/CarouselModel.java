/*
 * Builds the home carousel tiles from a response object: each entry of its "events" array becomes
 * one CarouselModel, in array order. createCarouselList runs on an instance whose own fields stay
 * unset. The returned tiles hold the parsed values, and the getters only read them.
 */
package air.vjsol.macheV.live.Model.Top;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tile of the home carousel, read from "events" of the get_home_page response.
 */
public class CarouselModel {
    private String carouselCode;
    private String carouselImage;
    private String carouselDesc;
    private String carouselDate;
    private String carouselTime;
    private boolean carouselLive;
    private boolean carouselIsToday;

    public String getCarouselCode() {
        return carouselCode;
    }

    public String getCarouselImage() {
        return carouselImage;
    }

    public String getCarouselDesc() {
        return carouselDesc;
    }

    public String getCarouselDate() {
        return carouselDate;
    }

    public String getCarouselTime() {
        return carouselTime;
    }

    public boolean isCarouselLive() {
        return carouselLive;
    }

    public boolean getCarouselIsToday() {
        return carouselIsToday;
    }

    public ArrayList<CarouselModel> createCarouselList(JSONObject response) {
        ArrayList<CarouselModel> list = new ArrayList<>();

        // A null response and a response without an events array both give an empty list, so the
        // carousel shows no tiles.
        if (response == null)
            return list;

        JSONArray eventsArray = response.optJSONArray("events");

        if (eventsArray == null)
            return list;

        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject event = eventsArray.optJSONObject(i);
            CarouselModel carouselModel = new CarouselModel();

            carouselModel.carouselCode = event.optString("code");
            carouselModel.carouselImage = event.optString("img_url");
            // A JSON null arrives as the text "null", which hides the description like "".
            carouselModel.carouselDesc = event.optString("description").equals("null") ? "" : event.optString("description");
            // date and time are kept as the server's text. Nothing here parses or checks them.
            carouselModel.carouselDate = event.optString("date");
            carouselModel.carouselTime = event.optString("time");
            // is_ongoing and is_today fall back to false when missing, so a tile with no flags
            // shows as neither live nor today.
            carouselModel.carouselLive = event.optBoolean("is_ongoing", false);
            carouselModel.carouselIsToday = event.optBoolean("is_today", false);
            list.add(carouselModel);
        }
        return list;
    }
}
