/*
 * Holds process-wide session state in one lazily created instance: flags for login, broadcast,
 * mute and nickname status, routing values, alert JSON, cached viewer and broadcast models, point
 * rates and chat logs. Callers get it through getInstance and read or overwrite each value through
 * plain getters and setters, so any screen sees what another stored earlier. One
 * ServiceDeniedCallback can be registered. setDenied only records the flag, and the listener hears
 * of it only when callDeniedListener is invoked afterwards. setMens is the one setter that is not
 * plain: it takes no argument and flips the current value.
 */
package air.vjsol.macheV.live.Model;

import air.vjsol.macheV.live.Model.Broadcaster.BroadcastModel;
import air.vjsol.macheV.live.Model.Viewer2.ChatBoxLogsModel;
import air.vjsol.macheV.live.Model.Viewer2.PointRatesModel;
import air.vjsol.macheV.live.Model.Viewer2.ViewerModel;

import java.util.ArrayList;

import org.json.JSONArray;

public class AppData {

    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static AppData instance;

    private int division;
    private String idOrCode;
    private boolean isDenied;
    private boolean isSwitchRequested;
    private boolean isMens = false;
    /**
     * Only one listener is held, so a later addServiceDeniedListener replaces the earlier one
     * rather than adding to it.
     */
    private ServiceDeniedCallback listener;
    private String returnUrl = "";
    /**
     * Starts as an empty array, so getAlerts returns a non-null array until setAlerts is given
     * null.
     */
    private JSONArray alerts = new JSONArray();
    private boolean isMuted = false;
    private boolean getUser = true;
    private boolean hasSetNickName = false;
    private boolean isFromFollowTab = false;
    private boolean hasLoggedInInsideBroadcast = false;
    /**
     * Starts at -1, which is what callers read until a route is set.
     */
    private int routeAfterLogin = -1;
    private boolean isBroadcast = false;
    /**
     * Boxed Long starting at 0; setTimeWhenStopped also accepts null, so code that unboxes the
     * getter's result must expect that.
     */
    private Long timeWhenStopped = 0L;
    private boolean hasJoinedMinute = false;
    /**
     * These three caches start null and stay null until their setters run.
     */
    private BroadcastModel broadcastModel = null;
    private ViewerModel model = null;
    private ArrayList<PointRatesModel> pointsModel = null;

    /**
     * Unlike alerts this has no initializer, so getBroadcastChats returns null until
     * setBroadcastChats is called.
     */
    private ArrayList<ChatBoxLogsModel> broadcastChats;

    private AppData() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }

        return instance;
    }

    public void addServiceDeniedListener(ServiceDeniedCallback listener) {
        this.listener = listener;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public void setBroadcast(boolean broadcast) {
        isBroadcast = broadcast;
    }

    public int getDivision() {
        return division;
    }

    public void setDivision(int division) {
        this.division = division;
    }

    public String getIdOrCode() {
        return idOrCode;
    }

    public void setIdOrCode(String idOrCode) {
        this.idOrCode = idOrCode;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public JSONArray getAlerts() {
        return alerts;
    }

    public void setAlerts(JSONArray alerts) {
        this.alerts = alerts;
    }

    public boolean isDenied() {
        return isDenied;
    }

    public void setDenied(boolean isDenied) {
        this.isDenied = isDenied;
    }

    /**
     * Reports whatever isDenied holds now, so setDenied should run first; with no listener
     * registered the call does nothing.
     */
    public void callDeniedListener() {
        if (listener != null) {
            listener.onServiceDeniedChanged(isDenied);
        }
    }

    public boolean isMens() {
        return isMens;
    }

    /**
     * Toggles rather than sets: from false, one call gives true and a second call gives false
     * again.
     */
    public void setMens() {
        this.isMens = !this.isMens;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public boolean isGetUser() {
        return getUser;
    }

    public void setGetUser(boolean getUser) {
        this.getUser = getUser;
    }

    public boolean isHasSetNickName() {
        return hasSetNickName;
    }

    public void setHasSetNickName(boolean hasSetNickName) {
        this.hasSetNickName = hasSetNickName;
    }

    public boolean isFromFollowTab() {
        return isFromFollowTab;
    }

    public void setFromFollowTab(boolean from) {
        this.isFromFollowTab = from;
    }

    public boolean isSwitchRequested() {
        return isSwitchRequested;
    }

    public void setSwitchRequested(boolean switchRequested) {
        this.isSwitchRequested = switchRequested;
    }

    public int getRouteAfterLogin() {
        return routeAfterLogin;
    }

    public void setRouteAfterLogin(int routeAfterLogin) {
        this.routeAfterLogin = routeAfterLogin;
    }

    public boolean isHasLoggedInInsideBroadcast() {
        return hasLoggedInInsideBroadcast;
    }

    public void setHasLoggedInInsideBroadcast(boolean hasLoggedInInsideBroadcast) {
        this.hasLoggedInInsideBroadcast = hasLoggedInInsideBroadcast;
    }

    public ArrayList<ChatBoxLogsModel> getBroadcastChats() {
        return broadcastChats;
    }

    public void setBroadcastChats(ArrayList<ChatBoxLogsModel> broadcastChats) {
        this.broadcastChats = broadcastChats;
    }

    public Long getTimeWhenStopped() {
        return timeWhenStopped;
    }

    public void setTimeWhenStopped(Long timeWhenStopped) {
        this.timeWhenStopped = timeWhenStopped;
    }

    public boolean isHasJoinedMinute() {
        return hasJoinedMinute;
    }

    public void setHasJoinedMinute(boolean hasJoinedMinute) {
        this.hasJoinedMinute = hasJoinedMinute;
    }

    public ViewerModel getModel() {
        return model;
    }

    public void setModel(ViewerModel model) {
        this.model = model;
    }

    public BroadcastModel getBroadcastModel() {
        return broadcastModel;
    }

    public void setBroadcastModel(BroadcastModel broadcastModel) {
        this.broadcastModel = broadcastModel;
    }

    public ArrayList<PointRatesModel> getPointsModel() {
        return pointsModel;
    }

    public void setPointsModel(ArrayList<PointRatesModel> pointsModel) {
        this.pointsModel = pointsModel;
    }

    /**
     * Receives the denied flag, boxed as Boolean, when callDeniedListener runs.
     */
    public interface ServiceDeniedCallback {
        void onServiceDeniedChanged(Boolean isDenied);
    }
}
