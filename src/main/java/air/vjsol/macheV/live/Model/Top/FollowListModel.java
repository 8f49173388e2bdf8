/*
 * Parses server responses into FollowListModel rows for talent lists. createFollowList reads each
 * object of the "talents" array into a fully filled row, and along the way it turns charge_type
 * into display text and broadcast_type into an official flag. createSearchEventPredict reads only
 * the name of each "events" entry. Both are instance methods that leave their receiver untouched,
 * so a new instance serves as the factory. Both keep array order and return an empty list rather
 * than null.
 */
package air.vjsol.macheV.live.Model.Top;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One talent row of the follow list and of the talent search (results and predictions), read from
 * "talents"; the event prediction reads only the names of "events".
 */
public class FollowListModel {
    private String followTalentId;
    private String followTalentName;
    private String followTalentImage;
    private String followTalentMemo;
    private String followTalentChargeType;
    private String followTalentSchedule;
    private String followTalentLastBroadcast;
    private String followTalentChatRoomId;
    private String followTalentBroadcastId;
    private String followTalentEventName;
    private boolean followTalentIsOnGoing;
    private boolean followTalentIsRadio;
    private boolean followTalentHasSchedule;
    private boolean followTalentIsToday;
    private boolean followTalentIsOfficial;
    private boolean followTalentIsFollowed;

    public String getFollowTalentId() {
        return followTalentId;
    }

    public String getFollowTalentName() {
        return followTalentName;
    }

    public String getFollowTalentImage() {
        return followTalentImage;
    }

    public String getFollowTalentMemo() {
        return followTalentMemo;
    }

    public String getFollowTalentChargeType() {
        return followTalentChargeType;
    }

    public String getFollowTalentSchedule() {
        return followTalentSchedule;
    }

    public String getFollowTalentLastBroadcast() {
        return followTalentLastBroadcast;
    }

    public String getFollowTalentChatRoomId() {
        return followTalentChatRoomId;
    }

    public String getFollowTalentBroadcastId() {
        return followTalentBroadcastId;
    }

    public String getFollowTalentEventName() {
        return followTalentEventName;
    }

    public boolean isFollowTalentIsOnGoing() {
        return followTalentIsOnGoing;
    }

    public boolean isFollowTalentIsRadio() {
        return followTalentIsRadio;
    }

    public boolean isFollowTalentHasSchedule() {
        return followTalentHasSchedule;
    }

    public boolean isFollowTalentIsToday() {
        return followTalentIsToday;
    }

    public boolean isFollowTalentIsOfficial() {
        return followTalentIsOfficial;
    }

    public boolean isFollowTalentIsFollowed() {
        return followTalentIsFollowed;
    }

    /**
     * There are only two outcomes: an empty or exactly "free" charge_type gives 無料, and any other
     * text, such as "paid", gives 有料. A missing key reaches this method as "" from optString, so
     * it also shows as 無料.
     */
    private String getChargeTypeText(String response) {
        return (response.equals("") || response.equals("free")) ? "無料" : "有料";
    }

    public ArrayList<FollowListModel> createFollowList(JSONObject response) {
        ArrayList<FollowListModel> list = new ArrayList<>();

        if (response == null)
            return list;

        JSONArray talentsArray = response.optJSONArray("talents");

        // A null response and a response without a talents array both give an empty list.
        if (talentsArray == null)
            return list;

        for (int i = 0; i < talentsArray.length(); i++) {
            JSONObject talent = talentsArray.optJSONObject(i);
            FollowListModel followListModel = new FollowListModel();

            followListModel.followTalentId = talent.optString("talent_id");
            followListModel.followTalentName = talent.optString("name");
            followListModel.followTalentImage = talent.optString("img_url");
            // A JSON null memo becomes "" the same way as the carousel description, so the row
            // shows no memo instead of the word null.
            followListModel.followTalentMemo = talent.optString("memo").equals("null") ? "" : talent.optString("memo");
            followListModel.followTalentChargeType = getChargeTypeText(talent.optString("charge_type"));
            followListModel.followTalentSchedule = talent.optString("schedule");
            followListModel.followTalentLastBroadcast = talent.optString("last_broadcast");
            followListModel.followTalentChatRoomId = talent.optString("chat_room_id");
            followListModel.followTalentBroadcastId = talent.optString("variety_event_broadcast_id");
            followListModel.followTalentEventName = talent.optString("event_name");
            // Each boolean key falls back to false when it is missing or not a boolean.
            followListModel.followTalentIsOnGoing = talent.optBoolean("is_ongoing", false);
            followListModel.followTalentIsRadio = talent.optBoolean("is_radio", false);
            followListModel.followTalentHasSchedule = talent.optBoolean("has_schedule", false);
            followListModel.followTalentIsToday = talent.optBoolean("is_today", false);
            // The match is exact and case-sensitive: only "official" sets the flag, while
            // "Official", any other value or a missing key leaves it false.
            followListModel.followTalentIsOfficial = talent.optString("broadcast_type").equals("official");
            followListModel.followTalentIsFollowed = talent.optBoolean("is_followed", false);
            list.add(followListModel);
        }
        return list;
    }

    /**
     * The event names of a search_event response, carried in the talent name so the prediction
     * list can show them.
     */
    public ArrayList<FollowListModel> createSearchEventPredict(JSONObject response) {
        ArrayList<FollowListModel> list = new ArrayList<>();

        if (response == null)
            return list;

        JSONArray eventsArray = response.optJSONArray("events");

        // A missing events array gives an empty list, the same as a missing talents array above.
        if (eventsArray == null)
            return list;

        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject event = eventsArray.optJSONObject(i);
            FollowListModel followListModel = new FollowListModel();

            // Only the name is filled, so every other string getter of these rows returns null and
            // every flag returns false.
            followListModel.followTalentName = event.optString("name");
            list.add(followListModel);
        }
        return list;
    }
}
