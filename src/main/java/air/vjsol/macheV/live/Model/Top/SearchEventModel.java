/*
 * Turns an "events" JSON reply into a list of event models and also splits them into pages of 30
 * kept on the instance that parsed them. createEventListOpen fills pages and the pagination array,
 * and getPages and getPagination read them afterwards, so they reflect only the most recent parse.
 */
package air.vjsol.macheV.live.Model.Top;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchEventModel {
    private String eventCode;
    private String eventName;
    private String eventImage;
    private String eventFrom;
    private String eventTo;
    private boolean eventOngoing;
    private boolean eventOpen;
    private int pages = 0;
    /**
     * Each element is an ArrayList of models placed into the JSONArray as a plain object, which
     * getPagination casts back.
     */
    private JSONArray pagination = new JSONArray();

    public int getPages() {
        return pages;
    }

    /**
     * Returns a copy of one page. An index the array cannot supply raises JSONException, which is
     * caught, so the result is then empty.
     */
    public ArrayList<SearchEventModel> getPagination(int currentPage) {
        ArrayList<SearchEventModel> getCurrentPage = new ArrayList<>();
        try {
            for (SearchEventModel eachEvent : (ArrayList<SearchEventModel>) pagination.get(currentPage)) {
                getCurrentPage.add(eachEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getCurrentPage;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventImage() {
        return eventImage == null ? "" : eventImage;
    }

    public String getEventFrom() {
        return eventFrom;
    }

    public String getEventTo() {
        return eventTo == null ? "" : eventTo;
    }

    public boolean isEventOngoing() {
        return eventOngoing;
    }

    public boolean isEventOpen() {
        return eventOpen;
    }

    public ArrayList<SearchEventModel> createEventListOpen(JSONObject object, String flag, boolean isSearchEvents) {
        // pagination is cleared on every call, but pages is recomputed only when an events array
        // is present.
        pagination = new JSONArray();
        ArrayList<SearchEventModel> list = new ArrayList<>();

        if (object == null)
            return list;

        if (!object.has("events"))
            return list;

        JSONArray eventsArray = object.optJSONArray("events");

        if (eventsArray == null)
            return list;

        ArrayList<SearchEventModel> page = null;
        // Rounds up, so 65 events give 3 pages, holding 30, 30 and 5 events.
        pages = (int) Math.ceil((double) eventsArray.length() / 30);

        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject event = eventsArray.optJSONObject(i);
            SearchEventModel eventModel = new SearchEventModel();
            if (i == 0) {
                page = new ArrayList<>();
            }
            eventModel.eventCode = event.optString("code");
            eventModel.eventName = event.optString("name");
            eventModel.eventImage = event.optString("img_url");
            // The text "null" from the reply becomes an empty string, as for "to" below.
            eventModel.eventFrom = event.optString("from").equals("null") ? "" : event.optString("from");
            eventModel.eventTo = event.optString("to").equals("null") ? "" : event.optString("to");
            // Search results are always marked ongoing, whatever the event says.
            eventModel.eventOngoing = isSearchEvents || event.optBoolean("is_ongoing", false);
            // is_open wins when present; otherwise the event counts as open when flag is "0" or
            // the list comes from a search.
            eventModel.eventOpen = event.has("is_open") ? event.optBoolean("is_open", false) : (flag.equals("0") || isSearchEvents);
            page.add(eventModel);
            // A page is closed at 30 events or at the last event, so the final short page is kept
            // too.
            if (page.size() == 30 || i == eventsArray.length() - 1) {
                createPagination(page);
                page = new ArrayList<>();
            }
            list.add(eventModel);
        }
        return list;
    }

    private void createPagination(
            final ArrayList<SearchEventModel> searchList) {
        pagination.put(searchList);
    }
}
