/*
 * Uploads one bitmap as a JPEG in a multipart POST on a background thread, then stores the
 * returned image id and URL in the shared ImageUploadManager singleton, chosen by the upload type.
 * The constructor takes the activity as the completion callback, builds a dialog and fetches the
 * preferences used for the text fields. doInBackground encodes and sends the image, keeps the raw
 * response body in result and parses it. onPostExecute then hands that raw string to the activity
 * and dismisses the dialog.
 */
package air.vjsol.macheV.live.NetworkHelper;

import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.DataManager.ImageUploadManager;
import air.vjsol.macheV.live.DataManager.PreferencesManager;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ImageUploadTask extends AsyncTask<String, Integer, JSONObject> {
    private final Bitmap bitmap;
    private final String fileName;
    private String filePath;
    private upLoadTaskFinish callback;
    private Dialog progressDialog;
    private String uploadType;
    private String result;
    private PreferencesManager manager;

    /**
     * The activity passed in must implement upLoadTaskFinish, or the cast throws
     * ClassCastException at construction; imgFile must be non-null because its absolute path is
     * read here.
     */
    public ImageUploadTask(Activity context, Bitmap bitmap, String fileName, File imgFile, String uploadType) {
        this.uploadType = uploadType;
        this.bitmap = bitmap;
        this.fileName = fileName;
        this.filePath = imgFile.getAbsolutePath();
        callback = (ImageUploadTask.upLoadTaskFinish) context;
        progressDialog = Utility.createDialog(context, true);
        manager = PreferencesManager.getInstance(context);
    }

    /**
     * The params are ignored, so every input comes from constructor fields. Any exception
     * (network, JSON, missing key, null uploadType) is caught and printed, and the method returns
     * null in every case.
     */
    @Override
    protected JSONObject doInBackground(String... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(Constants.UPLOAD_URL);
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality is 95 of 100, and the whole JPEG is held in memory before it is attached.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            addTextBody(multipartEntityBuilder, bos.toByteArray());
            httppost.setEntity(multipartEntityBuilder.build());

            HttpResponse response = httpClient.execute(httppost);
            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Stored before parsing, so onPostExecute still receives the body even if it is not
            // valid JSON; result stays null if the request fails before this line.
            result = responseString;

            JSONObject jsonObject = new JSONObject(responseString);


            ImageUploadManager manager = ImageUploadManager.Companion.getInstance();
            // Each case reads its own id key plus, for all but talent_gallery, the url key.
            // getString throws if a key is absent, which skips the remaining setters. An unknown
            // type matches no case and updates nothing, and only room_bg marks the image
            // deletable.
            switch (uploadType) {
                case "talent_img":
                    manager.setTalentImgId(jsonObject.getString("talent_img_id"));
                    manager.setTalentImgUrl(jsonObject.getString("url"));
                    break;

                case "room_bg":
                    manager.setRoomId(jsonObject.getString("room_bg_id"));
                    manager.setRoomUrl(jsonObject.getString("url"));
                    manager.setDeletable(true);
                    break;

                case "viewer_img":
                    manager.setImgId(jsonObject.getString("viewer_img_id"));
                    manager.setImgUrl(jsonObject.getString("url"));
                    break;

                case "talent_cover":
                    manager.setCoverId(jsonObject.getString("talent_cover_id"));
                    manager.setCoverUrl(jsonObject.getString("url"));
                    break;

                case "radio_img":
                    manager.setRadioId(jsonObject.getString("radio_img_id"));
                    manager.setRadioUrl(jsonObject.getString("url"));
                    break;

                case "talent_gallery":
                    manager.setTalentGalleryId(jsonObject.getString("talent_gallery_id"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the upload succeeded, so the client's connections are released.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * The image part is named after uploadType and carries fileName as its file name; the same
     * type is also sent as the upload_type field. For radio_img and room_bg only, the local
     * absolute path is added as a text field named after the type, and the ternary picks the same
     * string as uploadType in those two cases.
     */
    private MultipartEntityBuilder addTextBody(MultipartEntityBuilder multipartEntityBuilder, byte[] bos) {
        multipartEntityBuilder.addBinaryBody(uploadType, bos, ContentType.create("image/jpeg"), fileName);
        multipartEntityBuilder.addTextBody("version", manager.getAppVersion());
        multipartEntityBuilder.addTextBody("male_member_id", manager.getMaleMemberId());
        multipartEntityBuilder.addTextBody("talent_id", manager.getTalentId());
        multipartEntityBuilder.addTextBody("upload_type", uploadType);
        if (uploadType.equals("radio_img") || uploadType.equals("room_bg"))
            multipartEntityBuilder.addTextBody((uploadType.equals("radio_img")) ? "radio_img" : "room_bg",filePath);

        return multipartEntityBuilder;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // Passes the stored response string rather than the argument, which is always null. The
        // callback runs before the dialog is dismissed.
        callback.upLoadTaskFinish(result);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public interface upLoadTaskFinish {
        void upLoadTaskFinish(String result);
    }
}
