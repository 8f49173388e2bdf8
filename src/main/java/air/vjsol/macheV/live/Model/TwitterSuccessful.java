/*
 * Lazily created single holder that relays a Twitter login code to one registered
 * TwitterSuccessfulLogin. updateTwitterSuccessfulLogin passes the code to showTwitterResultLogin
 * and then to closeDialog, and does nothing if no listener has been set.
 */
package air.vjsol.macheV.live.Model;

public class TwitterSuccessful {

    private TwitterSuccessfulLogin twitterSuccessfulLogin;
    private static TwitterSuccessful mInstance = null;

    private TwitterSuccessful(){

    }

    public static TwitterSuccessful getMInstance(){

        if(mInstance == null){
            mInstance = new TwitterSuccessful();
        }
        return mInstance;
    }

    /**
     * Replaces any listener set earlier.
     */
    public void setTwitterSuccessfulLogin(TwitterSuccessfulLogin twitterSuccessfulLogin){
        this.twitterSuccessfulLogin = twitterSuccessfulLogin;
    }

    public void updateTwitterSuccessfulLogin(String code){
        if(twitterSuccessfulLogin != null) {
            twitterSuccessfulLogin.showTwitterResultLogin(code);
            twitterSuccessfulLogin.closeDialog(code);
        }
    }

    public interface TwitterSuccessfulLogin{
        void showTwitterResultLogin(String code);
        void closeDialog(String code);
    }
}
