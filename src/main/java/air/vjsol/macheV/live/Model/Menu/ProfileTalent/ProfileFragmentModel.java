/*
 * Turns JSON arrays from the profile responses into item lists. Each create method is an instance
 * method of an inner class, so the caller needs an outer ProfileFragmentModel and a throwaway
 * inner instance just to call it; the receiver's own fields are never touched. Missing string keys
 * read "" through optString, and missing flags read false. The award and event lists come back
 * empty for a null array, while the gallery and download lists come back null.
 */
package air.vjsol.macheV.live.Model.Menu.ProfileTalent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Item models of the talent profile lists. They are inner classes, built through an outer
 * instance: ProfileFragmentModel().AwardsModel() and so on.
 */
public class ProfileFragmentModel {

    /**
     * An entry of "award_history".
     */
    public class AwardsModel {
        private String awardTitle;

        public String getAwardTitle() {
            return awardTitle;
        }

        /**
         * A null array yields an empty list, so callers can iterate without a check.
         */
        public ArrayList<AwardsModel> createAwardsList(JSONArray awardsHistory) {
            ArrayList<AwardsModel> list = new ArrayList<>();

            if (awardsHistory == null)
                return list;

            for (int i = 0; i < awardsHistory.length(); i++) {
                JSONObject award = awardsHistory.optJSONObject(i);
                AwardsModel awardsModel = new AwardsModel();
                // A missing "title" gives "" rather than null.
                awardsModel.awardTitle = award.optString("title");
                list.add(awardsModel);
            }
            return list;
        }
    }

    /**
     * An entry of "participating_events".
     */
    public class EventsModel {
        private String eventCode;
        private String eventName;
        private String eventImageUrl;

        public String geteventCode() {
            return eventCode;
        }

        public String getEventName() {
            return eventName;
        }

        public String getEventImageUrl() {
            return eventImageUrl;
        }

        /**
         * Same contract as createAwardsList: a null array gives an empty list, and a missing key
         * reads "".
         */
        public ArrayList<EventsModel> createEventsList(JSONArray participatingEvents) {
            ArrayList<EventsModel> list = new ArrayList<>();

            if (participatingEvents == null)
                return list;

            for (int i = 0; i < participatingEvents.length(); i++) {
                JSONObject event = participatingEvents.optJSONObject(i);
                EventsModel eventsModel = new EventsModel();
                eventsModel.eventCode = event.optString("code");
                eventsModel.eventName = event.optString("name");
                eventsModel.eventImageUrl = event.optString("img_url");
                list.add(eventsModel);
            }
            return list;
        }
    }

    /**
     * An entry of "talent_galleries".
     */
    public class GalleryModel {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * Returns null when there is no array.
         */
        public ArrayList<GalleryModel> createGalleryList(JSONArray talentGalleries) {
            // Unlike the award and event lists, callers must check this result for null before
            // using it.
            if (talentGalleries == null)
                return null;

            ArrayList<GalleryModel> list = new ArrayList<>();
            for (int i = 0; i < talentGalleries.length(); i++) {
                JSONObject gallery = talentGalleries.optJSONObject(i);
                GalleryModel galleryModel = new GalleryModel();
                galleryModel.imageUrl = gallery.optString("image_url");
                list.add(galleryModel);
            }
            return list;
        }
    }

    /**
     * An event of downloadable photos, from "events" of get_talent_downloadable_photos.
     */
    public class EventsDownload {
        /**
         * These defaults are what the header at index 0 shows: empty name and count, and no
         * photos.
         */
        private String eventName = "";
        private String photoCount = "";
        private ArrayList<DownloadImage> photos = new ArrayList<>();

        public String getEventName() {
            return eventName;
        }

        public String getPhotoCount() {
            return photoCount;
        }

        public ArrayList<DownloadImage> getPhotos() {
            return photos;
        }

        /**
         * Index 0 is always an empty entry that the list shows as its header, so a list of size 1
         * has no events. Each event's photos end with a footer entry, which is selected so that it
         * stays last when the selected photos are filtered out for the confirmation list.
         * Returns null when there is no array.
         */
        public ArrayList<EventsDownload> createEventDownloadsList(JSONArray downloadEvents) {
            if (downloadEvents == null)
                return null;

            ArrayList<EventsDownload> list = new ArrayList<>();
            list.add(new EventsDownload());
            for (int i = 0; i < downloadEvents.length(); i++) {
                JSONObject event = downloadEvents.optJSONObject(i);
                EventsDownload eventsDownload = new EventsDownload();
                eventsDownload.eventName = event.optString("name");
                // Kept as the server's string, not counted here; for example 3 parsed photos plus
                // the footer make photos.size() 4, which can differ from this value.
                eventsDownload.photoCount = event.optString("photo_count");

                JSONArray photos = event.optJSONArray("photos");
                // An event without "photos" still gets the footer below, so its list then holds
                // exactly one entry.
                if (photos != null) {
                    for (int j = 0; j < photos.length(); j++) {
                        JSONObject photo = photos.optJSONObject(j);
                        DownloadImage downloadImage = new DownloadImage();
                        downloadImage.imageId = photo.optString("id");
                        downloadImage.imageUrl = photo.optString("image_url");
                        // Missing flags default to false, so a photo is treated as not bought and
                        // not new unless the server says so.
                        downloadImage.isBought = photo.optBoolean("is_bought", false);
                        downloadImage.isNew = photo.optBoolean("is_new", false);
                        downloadImage.buyDate = photo.optString("buy_date");
                        eventsDownload.photos.add(downloadImage);
                    }
                }

                // The footer keeps the "" defaults for id, url and date; only isFooter and
                // isSelected tell it apart.
                DownloadImage footer = new DownloadImage();
                footer.isFooter = true;
                footer.isSelected = true;
                eventsDownload.photos.add(footer);

                list.add(eventsDownload);
            }
            return list;
        }
    }

    /**
     * A photo of an EventsDownload.
     */
    public class DownloadImage {
        private String imageId = "";
        private String imageUrl = "";
        private String buyDate = "";
        private boolean isBought;
        private boolean isFooter;
        private boolean isSelected;
        /**
         * Set once while parsing, except isSelected, which setIsSelected can change afterwards.
         */
        private boolean isNew;

        public String getImageId() {
            return imageId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getBuyDate() {
            return buyDate;
        }

        public boolean isBought() {
            return isBought;
        }

        public boolean isFooter() {
            return isFooter;
        }

        public boolean isSelected() {
            return isSelected;
        }

        /**
         * The only setter; every other field is fixed by createEventDownloadsList.
         */
        public void setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public boolean isNew() {
            return isNew;
        }
    }
}
