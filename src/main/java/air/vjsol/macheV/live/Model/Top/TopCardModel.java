/*
 * Turns the "talents" array of a reply into broadcast card models for the top screen, optionally
 * keeping only ongoing broadcasts. Each card copies the talent, event and broadcast fields and
 * also derives a few values: a free or paid label, an official flag, a time-only string and a memo
 * with "null" removed. setTopCardViewerCount is the only setter, so the viewer count is the one
 * field that can be updated after parsing.
 */
package air.vjsol.macheV.live.Model.Top;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopCardModel {
    private String topCardTalentName;
    private String topCardTalentId;
    private String topCardViewerCount;
    private String topCardEventName;
    private String topCardTime;
    private String topCardBroadcastTime;
    private String topCardTalentImage;
    private String topCardCoverImage;
    private String topCardChargeType;
    private String topCardMemo;
    private String topCardBroadcastId;
    private boolean topCardIsToday;
    private boolean topCardIsOfficial;
    private boolean isOnGoing;
    private boolean topCardIsRadio;
    private String topCardChatRoomId;
    private String topCardEventType;

    public String getTopCardEventName() {
        return topCardEventName;
    }

    public String getTopCardTalentId() {
        return topCardTalentId;
    }

    public String getTopCardTalentName() {
        return topCardTalentName;
    }

    public String getTopCardTalentImage() {
        return topCardTalentImage;
    }

    public String getTopCardCoverImage() {
        return topCardCoverImage;
    }

    public String getTopCardBroadcastTime() {
        return topCardBroadcastTime;
    }

    public String getTopCardViewerCount() {
        return topCardViewerCount;
    }

    public void setTopCardViewerCount(String topCardViewerCount) {
        this.topCardViewerCount = topCardViewerCount;
    }

    public String getTopCardChargeType() {
        return topCardChargeType;
    }

    public String getTopCardMemo() {
        return topCardMemo;
    }

    public boolean isOnGoing() {
        return isOnGoing;
    }

    public boolean isTopCardIsToday() {
        return topCardIsToday;
    }

    public boolean isTopCardIsOfficial() {
        return topCardIsOfficial;
    }

    public String getTopCardTime() {
        return topCardTime;
    }

    public boolean getTopCardIsRadio() {
        return topCardIsRadio;
    }

    public String getTopCardChatRoomId() {
        return topCardChatRoomId;
    }

    /**
     * An empty or "free" charge type gives the first label, and any other value gives the second.
     */
    private String getChargeTypeText(String response) {
        return (response.equals("") || response.equals("free")) ? "無料" : "有料";
    }

    public String getTopCardBroadcastId() {
        return topCardBroadcastId;
    }

    /**
     * With onGoingEvents true, talents whose is_ongoing is missing or false are skipped; otherwise
     * every entry becomes a card.
     */
    public ArrayList<TopCardModel> createCardListForTop(JSONObject response, boolean onGoingEvents) {
        ArrayList<TopCardModel> list = new ArrayList<>();

        if (response == null)
            return list;

        if (!response.has("talents"))
            return list;

        JSONArray talentsArray = response.optJSONArray("talents");

        if (talentsArray == null)
            return list;

        for (int i = 0; i < talentsArray.length(); i++) {
            JSONObject talent = talentsArray.optJSONObject(i);
            TopCardModel topCardModel = new TopCardModel();

            if (onGoingEvents && !talent.optBoolean("is_ongoing", false))
                continue;

            topCardModel.topCardTalentId = talent.optString("talent_id");
            topCardModel.topCardTalentName = talent.optString("name");
            topCardModel.topCardTalentImage = talent.optString("img_url");
            topCardModel.topCardCoverImage = talent.optString("cover_img_url");
            topCardModel.topCardIsToday = talent.optBoolean("is_today", false);
            topCardModel.isOnGoing = talent.optBoolean("is_ongoing", false);
            topCardModel.topCardBroadcastTime = talent.optString("broadcast_start");
            // Only the exact value "official" sets the flag; a missing type counts as not
            // official.
            topCardModel.topCardIsOfficial = talent.optString("broadcast_type").equals("official");
            topCardModel.topCardChargeType = getChargeTypeText(talent.optString("charge_type"));
            topCardModel.topCardEventName = talent.optString("event_name");
            // The text "null" from the reply becomes an empty memo.
            topCardModel.topCardMemo = talent.optString("event_description").equals("null") ? "" : talent.optString("event_description");
            topCardModel.topCardViewerCount = talent.optString("viewer_count");
            // Keeps the text after the first space, so "D T" gives "T". If there is no space,
            // indexOf returns -1, the substring starts at 0, and the whole value is kept.
            topCardModel.topCardTime = talent.optString("broadcast_start").substring(talent.optString("broadcast_start").indexOf(" ") + 1);
            topCardModel.topCardChatRoomId = talent.optString("chat_room_id");
            topCardModel.topCardIsRadio = talent.optBoolean("is_radio", false);
            topCardModel.topCardBroadcastId = talent.optString("variety_event_broadcast_id");
            list.add(topCardModel);
        }
        return list;
    }
}
