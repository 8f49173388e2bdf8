/*
 * Shows a referral screen whose content depends on whether the stored user is a talent or a
 * viewer. onCreate builds the views, shows a loader and requests the matching referral page; its
 * callback fills in the referral count, the progress pointer and the bonus label, switches layout
 * groups, dismisses the loader and unlocks swipe-back. The share icons go through btnEvent to
 * LINE, Facebook, Twitter or mail, and every target uses the message from checkStringFormat, which
 * depends on the last tapped icon stored in viewIcon. Viewers can also submit someone else's code,
 * which mWatcher keeps in myReferralCode. A shared mLastClickTime limits both click listeners to
 * one tap per second.
 */
package air.vjsol.macheV.live.Activity.Menu;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.DataManager.PreferencesManager;
import air.vjsol.macheV.live.Dialog.DialogTwitter;
import air.vjsol.macheV.live.Interface.OnTouchOutsideViewListener;
import air.vjsol.macheV.live.Model.Top.SNSLogin;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;
import air.vjsol.macheV.live.Utility.KeyboardUtils;
import air.vjsol.macheV.live.Utility.TwitterSNSHelper;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import io.repro.android.Repro;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Handles its own taps, implements the SNS login callback, and closes the keyboard when a touch
 * lands outside the registered input view.
 */
public class ReferralActivity extends BaseActivity implements View.OnClickListener, SNSLogin.SNSLoginCallback, OnTouchOutsideViewListener {

    private ImageView backBtn;
    private LinearLayout llReferralTxt, firstGrpLayout, secondGrpLayout , referralStatusCount , errorView , bottomLayout;
    private RelativeLayout mainContainer;
    private SlidrInterface slidrInterface;
    private TextView textHolder , counter;
    private Button btnCopy , btnSend;
    /**
     * dialog holds whichever info or alert modal is current, so displayMessage and the confirm tap
     * dismiss the most recently assigned one; loader covers the page request and tweetDialog is
     * the compose dialog.
     */
    private Dialog dialog, loader , tweetDialog;
    private TextView bonusPoints, nextBonusLabel, numOfPeople , numOfPeopleIndicator, referralLinkText, introExplanation , errorMessage , redBottomTxt;
    private PreferencesManager preferences;
    /**
     * jpRegEx comes from a string resource and feeds the tweet length weighting; token and secret
     * are filled only after Twitter authorisation returns.
     */
    private String myReferralCode , secret, token, tweetTxt, viewerInvitation, talentInvitation, jpRegEx ;
    /**
     * isShowing blocks another copy while the copy modal is on screen; preventChange marks the
     * tweet text as over its limit; posting blocks a second tweet while one is in flight.
     */
    private boolean isTalent , isMens , isShowing , isReferralDone , preventChange , posting;
    /**
     * Shared by onClick and btnEvent, so a tap on either listener also throttles the other for one
     * second.
     */
    private long mLastClickTime;
    private SNSLogin snsLogin;
    private EditText inputTwitter , etReferralCode;
    private FrameLayout pointsPointer;
    private View mTouchOutsideView , viewIcon;
    private DialogTwitter dialogTwitter;
    private OnTouchOutsideViewListener mOnTouchOutsideViewListener;
    private SimpleDraweeView referralHeader , fbImgBtn , lineImgBtn , twitterImgBtn , mailImgBtn ;
    private ShareDialog shareDialog;
    private TextView rfCode;
    private LinearLayout snsLabel;
    private KeyboardUtils keyboardUtils;
    private DialogUtils dialogUtils;
    private TextView tvNotes1, tvNotes2, tvNotes3, tvNoteSub1, tvNoteSub2;
    private TwitterSNSHelper twitterSNSHelper;
    private VolleyRequestHelper volleyRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        slidrInterface = Slidr.attach(this);
        preferences = PreferencesManager.getInstance(this);
        volleyRequestHelper = new VolleyRequestHelper(this);
        jpRegEx = getString(R.string.txt_japanese_regex);
        shareDialog = new ShareDialog(this);
        dialogTwitter = new DialogTwitter(this);
        snsLogin = new SNSLogin(this, this);
        keyboardUtils = new KeyboardUtils(this);
        dialogUtils = new DialogUtils();
        twitterSNSHelper = new TwitterSNSHelper(this);
        // The loader is shown before any data is requested and is dismissed when the page request
        // ends.
        loader = Utility.createDialog(ReferralActivity.this, true);
        loader.show();

        isTalent = preferences.getIsTalent();
        viewerInvitation = getResources().getString(R.string.referral_txt_invitation);
        talentInvitation = getResources().getString(R.string.link_referral_text);
        initViews();

        // Swipe-to-close is locked on every global layout pass; only the page request callbacks
        // call unlock.
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> lockSlidr(true));

        // Extras may be absent, in which case isMens keeps its default of false and is sent as
        // false in the page request.
        if(!issNull(getIntent()) && !issNull(getIntent().getExtras())) {
            isMens = Objects.requireNonNull(getIntent().getExtras()).getBoolean("is_mens");
        }

        // Reads the same preference as isTalent, so talents get the talent page and everyone else
        // the viewer page.
        if(preferences.getIsTalent()){
            getTalentReferralPage();
        } else {
            getViewerReferralPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSoftKeyboard();
    }

    /**
     * ALWAYS_HIDDEN keeps the keyboard closed each time the screen resumes, not only on first
     * entry.
     */
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initViews(){
        referralHeader = findViewById(R.id.referral_header);
        etReferralCode = findViewById(R.id.referral_text_code);
        referralLinkText = findViewById(R.id.link_referral);
        llReferralTxt = findViewById(R.id.ll_referral_txt);
        bottomLayout = findViewById(R.id.bottom_layout);
        redBottomTxt = findViewById(R.id.bottom_red_txt);
        btnSend = findViewById(R.id.send_btn);
        btnCopy = findViewById(R.id.copy_btn);
        introExplanation = findViewById(R.id.intro_explanation);
        textHolder = findViewById(R.id.temp_text);
        nextBonusLabel = findViewById(R.id.next_bonus_txt_lbl);
        numOfPeople = findViewById(R.id.tv_people_count);
        numOfPeopleIndicator = findViewById(R.id.numOfPeopleIndicator);
        bonusPoints = findViewById(R.id.bonus_points);
        firstGrpLayout = findViewById(R.id.first_txtgrp_ll);
        secondGrpLayout = findViewById(R.id.second_txtgrp_ll);
        referralStatusCount = findViewById(R.id.ll_referral_status);
        pointsPointer = findViewById(R.id.points_pointer);
        errorView = findViewById(R.id.ll_alert);
        errorMessage = findViewById(R.id.error_referral_message);
        backBtn = findViewById(R.id.back_btn);
        mainContainer = findViewById(R.id.mainContainer);
        lineImgBtn = findViewById(R.id.line_icon_share);
        fbImgBtn = findViewById(R.id.fb_icon_share);
        twitterImgBtn = findViewById(R.id.twitter_icon_share);
        mailImgBtn = findViewById(R.id.mail_icon_share);
        rfCode = findViewById(R.id.rf_code);
        snsLabel = findViewById(R.id.sns_label);
        tvNotes1 = findViewById(R.id.tv_notes1);
        tvNotes2 = findViewById(R.id.tv_notes2);
        tvNotes3 = findViewById(R.id.tv_notes3);
        tvNoteSub1 = findViewById(R.id.tv_notesub1);
        tvNoteSub2 = findViewById(R.id.tv_notesub2);
        lineImgBtn.setOnClickListener(btnEvent);
        fbImgBtn.setOnClickListener(btnEvent);
        twitterImgBtn.setOnClickListener(btnEvent);
        mailImgBtn.setOnClickListener(btnEvent);

        // The code field is the first view whose outside taps close the keyboard; onActivityResult
        // later replaces it with the tweet input.
        setOnTouchOutsideViewListener(etReferralCode, this);
        initValues();
    }

    /**
     * Loads a drawable through Fresco by building a res: URI whose path is the resource id;
     * passing the old controller lets Fresco reuse it for the view.
     */
    private void setSnsIcon(int fileName, SimpleDraweeView draweeView){
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(fileName))
                        .build())
                .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                .build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(draweeView.getController())
                .build();
        draweeView.setController(controller);
    }

    private void initValues(){
        setSnsIcon(R.drawable.icon_line_green, lineImgBtn);
        setSnsIcon(R.drawable.icon_fb, fbImgBtn);
        setSnsIcon(R.drawable.icon_twitter, twitterImgBtn);
        setSnsIcon(R.drawable.icon_mail, mailImgBtn);
        btnCopy.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        referralLinkText.setOnClickListener(this);
        backBtn.setOnClickListener(view -> ownBackPressed());
        etReferralCode.addTextChangedListener(mWatcher);

        // The header image depends on the user type and is decoded at 200x200 with animation
        // autoplay turned off.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf((isTalent ? R.drawable.main_caster: R.drawable.main_viewer)))
                        .build())
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(referralHeader.getController());
        AbstractDraweeController controller = controllerBuilder
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false)
                .build();
        referralHeader.setController(controller);

        introExplanation.setText(isTalent ? R.string.talent_explanation : R.string.viewer_explanation);
        nextBonusLabel.setText(isTalent ? R.string.talent_success_referral_label : R.string.viewer_success_referral_label);
        // The bonus amount is a literal string here, not a resource, so it must be edited in this
        // line.
        bonusPoints.setText(isTalent ? " +500ポイント" : "+1000スマイル");
        textHolder.setText(isTalent ? R.string.talent_temp_txt : R.string.viewer_temp_txt);
        tvNotes1.setText(isTalent ? R.string.talent_notes1 : R.string.viewer_notes1);
        tvNotes2.setText(isTalent ? R.string.talent_notes2 : R.string.viewer_notes2);
        tvNotes3.setText(isTalent ? R.string.talent_notes3 : R.string.viewer_notes3);
        tvNoteSub1.setText(isTalent ? R.string.talent_notesub1 : R.string.viewer_notesub1);
        // The second sub-note always uses the viewer string and is simply hidden for talents.
        tvNoteSub2.setText(R.string.viewer_notesub2);
        tvNoteSub2.setVisibility(isTalent ? View.GONE : View.VISIBLE);
    }

    /**
     * The parameter shadows the field and every caller passes the field. Viewers get the code
     * entry group, hidden once isReferralDone is true; talents get the link text, SNS label and
     * red bottom text instead.
     */
    private void setViewVisibility(boolean isTalent){
        if(!isTalent){
            llReferralTxt.setVisibility(View.GONE);
            snsLabel.setVisibility(View.GONE);
            redBottomTxt.setVisibility(View.GONE);
            firstGrpLayout.setVisibility(isReferralDone ? View.GONE : View.VISIBLE);
            secondGrpLayout.setVisibility(View.VISIBLE);
            textHolder.setVisibility(View.VISIBLE);
        }else{
            llReferralTxt.setVisibility(View.VISIBLE);
            snsLabel.setVisibility(View.VISIBLE);
            textHolder.setVisibility(View.VISIBLE);
            redBottomTxt.setVisibility(View.VISIBLE);
            firstGrpLayout.setVisibility(View.GONE);
            secondGrpLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the Facebook share dialog cannot show link content. Talents share their
     * own link from getLink, viewers a fixed link, and checkStringFormat supplies the quote.
     */
    private void facebookShare() {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent shareContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(isTalent ? getLink() : "https://app.adjust.com/yo6bsj5"))
                    .setQuote(checkStringFormat())
                    .build();
            shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * When LINE is missing, an alert whose confirm button is handled by onClick is shown and
     * intent stays null, so nothing starts.
     */
    private void checkLineApp(){
        Intent intent = null;
        boolean isLineAppInstalled = snsLogin.isAppInstalled("jp.naver.line.android");
        if (!isLineAppInstalled){
            dialog = dialogUtils.showAppNotInstalled(ReferralActivity.this,"LINEがインストールされてません");
            TextView tv_confirm = dialog.findViewById(R.id.tv_confirm);
            tv_confirm.setOnClickListener(ReferralActivity.this);
            if(!isDestroyed()) {
                dialog.show();
            }
        }else{
            String urlEncodedMsg = checkStringFormat();
            String replacedMessage = urlEncodedMsg.replaceAll("\n", "%0A");
            String url = "line://msg/text/?" + replacedMessage;
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if(!issNull(intent))
            startActivity(intent);
    }

    /**
     * Talents get the talent invitation followed by their link. Viewers get the viewer invitation,
     * a newline and a fixed link, with every "referral code" replaced by the code shown in rfCode.
     * For every target except LINE, %0A is turned back into a newline. viewIcon is dereferenced
     * without a check, so a share icon must have been tapped first.
     */
    private String checkStringFormat(){
        String val = isTalent ? talentInvitation.concat(getLink()) : viewerInvitation + "\n" + "https://app.adjust.com/yo6bsj5";
        String tempText = isTalent ? val : val.replaceAll("referral code", rfCode.getText().toString());
        return viewIcon.getId() == R.id.line_icon_share ? tempText : tempText.replaceAll("%0A", "\n");
    }

    /**
     * Places the pointer over five 20-person sections of referralStatusCount, each split into
     * quarters. The count is capped at 100. Counts up to 20 use section 0; a count that is an
     * exact multiple of 20 stays in the section it completes. For 47: section 2, ceil(7/5)=2, so x
     * is child 2's x plus two quarter widths. For 40: section 1, ceil(20/5)=4, the right edge of
     * child 1. For 0: child 0's x.
     */
    public void moveX(int value){
        int totalValue = value > 100 ? 100 : value;
        int sinPos=0;
        if (totalValue > 20) {
            sinPos = (totalValue % 20) == 0 ? (totalValue / 20)-1 : (totalValue / 20);
        }

        // The children must already be laid out, or getX and getWidth return 0; at least sinPos+1
        // children are needed.
        View ll = referralStatusCount.getChildAt(sinPos);
        // Calculate number per section
        int finalVal = (int)Math.ceil((double)(totalValue - (sinPos * 20)) / 5);
        int corrX;

        float posX = ll.getX();
        if (value > 0) {
            corrX = ll.getWidth()/4;
            posX = ll.getX() + (finalVal * corrX);
        }

        // Keeps the pointer within five child widths.
        if (posX > ll.getWidth() * 5) {
            posX = ll.getWidth() * 5;
        }

        pointsPointer.setX(posX);
        pointsPointer.setY(ll.getY());
    }

    @Override
    public void onClick(View v) {
        // Taps within 1000 ms of the previous accepted tap are dropped.
        if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
        mLastClickTime = SystemClock.elapsedRealtime();
        switch(v.getId()){
            case R.id.copy_btn:
            case R.id.link_referral:
                copyToClipBoard(v);
                break;
            case R.id.send_btn:
                keyboardUtils.closeKeyboard(getWindow());
                // While an error is visible, Send does nothing; mWatcher hides the error on the
                // next edit, which re-enables it.
                if(errorView.getVisibility() == View.VISIBLE)
                    return;
                if(!isNullOrEmpty(myReferralCode)) {
                    sendReferral();
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    errorMessage.setText(R.string.error_no_input);
                    return;
                }
                break;
            // Confirm button of the LINE-not-installed alert.
            case R.id.tv_confirm:
                if(dialog != null && !isDestroyed())
                    dialog.dismiss();
                break;
        }
    }

    /**
     * viewIcon is stored before anything else because checkStringFormat reads it to choose the
     * newline format. Each tap, including the tweet dialog's share button, is first tracked
     * through Repro.
     */
    private View.OnClickListener btnEvent = view -> {
        if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
        mLastClickTime = SystemClock.elapsedRealtime();
        viewIcon = view;
        ReproTrackShare();
        switch (view.getId()){
            case R.id.line_icon_share:
                checkLineApp();
                break;
            case R.id.fb_icon_share:
                facebookShare();
                break;
            case R.id.btn_share:
                // posting blocks a second post until the current one reports back.
                if(dialogTwitter != null && !posting){
                    shareTweet();
                }

                break;
            case R.id.twitter_icon_share:
                openTwitterSharingIntent();
                break;
            case R.id.mail_icon_share:
                // ACTION_SENDTO with a mailto: URI restricts the chooser to email apps; no
                // recipient is set and the subject is empty.
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.putExtra(Intent.EXTRA_SUBJECT, "");
                email.putExtra(Intent.EXTRA_TEXT, checkStringFormat());
                email.setData(Uri.parse("mailto:"));
                email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(email);
                break;
        }
    };

    public void setOnTouchOutsideViewListener(View view, OnTouchOutsideViewListener listener) {
        mTouchOutsideView = view;
        mOnTouchOutsideViewListener = listener;
    }

    /**
     * The copy button copies only the code in rfCode; tapping the link text copies the whole
     * invitation text. Empty text copies nothing. isShowing blocks repeats until displayMessage
     * clears it two seconds later.
     */
    private void copyToClipBoard(View view){
        if(isShowing) return;
        ReproTrackShare();
        String urlCopy = view.getId() == R.id.copy_btn ? rfCode.getText().toString(): referralLinkText.getText().toString();
        if(isNullOrEmpty(urlCopy)) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("source_text", urlCopy);
        cm.setPrimaryClip(clipData);
        dialog = dialogUtils.infoMessageModal(ReferralActivity.this,"コピーしました。");
        if(!isDestroyed()) {
            dialog.show();
        }
        isShowing = true;
        displayMessage();
    }

    /**
     * Any edit hides a visible error; the final text becomes the code that Send submits.
     */
    private TextWatcher mWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (errorView.getVisibility() == View.VISIBLE)
                errorView.setVisibility(View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            myReferralCode = s.toString();
        }
    };

    private TextWatcher tweetWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (counter == null){
                return;
            }

            // Characters removed by jpRegEx count twice. For 10 characters of which 4 match, the
            // stripped length is 6, the weighted length is 6 + 4×2 = 14, and the counter shows 258
            // − 14 = 244, floored at 0.
            int weightedTextLength = 0;
            String str = s.toString();
            weightedTextLength = str.replaceAll(jpRegEx, "").length();
            weightedTextLength += (s.length() - weightedTextLength) * 2;

            int remainingLength = 258 - weightedTextLength;

            if (remainingLength < 0) {
                remainingLength = 0;
            }

            counter.setText(String.valueOf(remainingLength));

            // Set once the weighted length reaches 258; beforeTextChanged reads it on the next
            // edit.
            preventChange = (weightedTextLength >= 258);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

            // While over the limit, an edit that would add characters resets the field to the text
            // as it was before the edit and puts the cursor at start + count.
            if (preventChange && after > count) {
                inputTwitter.setText(s);
                inputTwitter.setSelection(start + count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Kept for shareTweet; an empty value there falls back to the default invitation.
            tweetTxt = s.toString();
        }
    };

    public void ownBackPressed() {
        onBackPressed();
    }

    /**
     * Only a logged-in user gets the code, done flag and counts; the layout switch, loader
     * dismissal and swipe unlock happen either way.
     */
    private void getViewerReferralPage(){
        volleyRequestHelper.viewerReferral(preferences.getMaleMemberId(), isMens, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject mDatas) {
                if(preferences.isUserLoggedIn()) {
                    isReferralDone = mDatas.optBoolean("is_referral_done");
                    rfCode.setText(mDatas.optString("referral_code"));
                    setReferralResults(mDatas);
                }
                setViewVisibility(isTalent);
                if(loader != null && !isDestroyed()){
                    loader.dismiss();
                }
                lockSlidr(false);
            }

            @Override
            public void error(String name, String message) {
                Log.d("TAG_MACHEVARA", "error: " + name + "-->" + message);
                if(loader != null && !isDestroyed()){
                    loader.dismiss();
                }
                lockSlidr(false);
            }
        });
    }

    private void getTalentReferralPage(){
        volleyRequestHelper.talentReferral(preferences.getMaleMemberId(), isMens, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject mDatas) {
                if(preferences.isUserLoggedIn()) {
                    setReferralResults(mDatas);
                    // The displayed text is the invitation followed by the link, with %0A turned
                    // into real newlines for display.
                    String url = getResources().getString(R.string.link_referral_text);
                    String ret = url.concat(getLink()).replaceAll("%0A", "\n");
                    referralLinkText.setText(ret);
                }

                setViewVisibility(isTalent);
                if(loader != null && !isDestroyed()){
                    loader.dismiss();
                }
                lockSlidr(false);
            }

            @Override
            public void error(String name, String message) {
                Log.d("TAG_MACHEVARA", "error: " + name + "-->" + message);
                if(loader != null && !isDestroyed()){
                    loader.dismiss();
                }
                lockSlidr(false);
            }
        });
    }

    /**
     * The referral link is the Constants.REFERRAL prefix with the stored talent id appended.
     */
    private String getLink(){
        return Constants.REFERRAL.concat(preferences.getTalentId());
    }

    /**
     * optInt returns 0 when the key is missing, which puts the pointer at the start of the first
     * section.
     */
    private void setReferralResults(JSONObject mDatas) {
        int numPeople = mDatas.optInt("num_of_people");
        String peopleCount = numPeople + "";
        numOfPeople.setText(peopleCount.concat("人"));
        numOfPeopleIndicator.setText(peopleCount);
        moveX(Integer.parseInt(peopleCount));

        LinearLayout llColoredArrows = findViewById(R.id.ll_colored_arrows);
        // This local lookup returns the same view as the pointsPointer field, which it shadows.
        FrameLayout pointsPointer = findViewById(R.id.points_pointer);
        TextView tvNextBonusTxtLbl = findViewById(R.id.next_bonus_txt_lbl);
        LinearLayout llNextBonus = findViewById(R.id.ll_next_bonus);

        // At 100 or more referrals the arrows and pointer are hidden, and the next-bonus label
        // stays visible only for talents.
        if(Integer.parseInt(peopleCount) >= 100){
            llColoredArrows.setVisibility(View.GONE);
            pointsPointer.setVisibility(View.GONE);
            tvNextBonusTxtLbl.setVisibility(isTalent ? View.VISIBLE : View.GONE);
            llNextBonus.setVisibility(isTalent ? View.VISIBLE : View.GONE);
        }else{
            llColoredArrows.setVisibility(View.VISIBLE);
            pointsPointer.setVisibility(View.VISIBLE);
            tvNextBonusTxtLbl.setVisibility(View.VISIBLE);
            llNextBonus.setVisibility(View.VISIBLE);
        }

        String nextBonusLabelStr = nextBonusLabel.getText().toString();
        int remainNum = mDatas.optInt("remain_num_for_the_bonus");
        // Only runs while the label still holds the template text with "20人". For a remaining
        // count of 7, "20人" becomes "7人", and every occurrence of "7人" is wrapped in red bold
        // HTML.
        if(nextBonusLabelStr.contains("20人")){
            String val = remainNum + "人";
            String myStr = nextBonusLabelStr.replaceAll("20人", val);
            String widget = myStr.replaceAll(val, "<font color='#EC4553'><b>" + val + "</b></font>");
            nextBonusLabel.setText(Html.fromHtml(widget));
        }
    }

    private void sendReferral() {
        // A code containing a space is silently not sent; the empty case is already caught in
        // onClick.
        if (!myReferralCode.contains(" ") && myReferralCode.length() != 0){
            volleyRequestHelper.sendViewerReferral(preferences.getMaleMemberId(), myReferralCode, new VolleyRequestHelper.VolleyRequestCallback() {
                @Override
                public void finish(JSONObject mDatas) {
                    boolean isSuccess = mDatas.optBoolean("is_success");
                    // error_2 selects the own-code message and error_3 the incorrect-code message.
                    // If neither is set, the error view appears with whatever message it last
                    // held.
                    if (!isSuccess) {
                        errorView.setVisibility(View.VISIBLE);

                        if (!mDatas.optString("error_2").isEmpty()) {
                            errorMessage.setText(R.string.error_own_code);
                        } else if (!mDatas.optString("error_3").isEmpty()) {
                            errorMessage.setText(R.string.error_incorrect);
                        }
                    } else {
                        // On success the entry group is hidden and a confirmation modal closes by
                        // itself after two seconds.
                        firstGrpLayout.setVisibility(View.GONE);
                        dialog = dialogUtils.infoMessageModal(ReferralActivity.this,"紹介コードの入力が完了しました。");
                        if(!isDestroyed())
                            dialog.show();
                        isShowing = true;
                        displayMessage();
                    }
                }

                @Override
                public void error(String name, String message) {
                    Log.d("TAG_MACHEVARA_SEND", "error: " + message);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without extras is ignored; for request code 50 the extras must also carry a
        // non-empty "url".
        if(!issNull(data) && !issNull(data.getExtras())) {
            String apiValueUrl = data.getExtras().getString("url");
            if (requestCode == 50) {
                if (isNullOrEmpty(apiValueUrl)) {
                    return;
                }
                // The callback stores the token pair both in preferences and in fields, and
                // shareTweet reads the fields.
                twitterSNSHelper.onActivityResult(apiValueUrl, resultCode, (token, secret, xml) -> {
                    preferences.setAccessToken(token);
                    preferences.setAccessTokenSecret(secret);
                    this.token = token;
                    this.secret = secret;
                });

                // The compose dialog is built right after the helper is called, without waiting
                // for its callback; shareTweet posts nothing until token and secret are set.
                String tweetUrl = checkStringFormat();
                tweetDialog = dialogTwitter.shareReferralInvitationDialog(tweetUrl);
                inputTwitter = dialogTwitter.postTweetWatcher();
                inputTwitter.addTextChangedListener(tweetWatcher);
                counter = tweetDialog.findViewById(R.id.tv_counter);

                TextView btnShare = dialogTwitter.clickPostTweet();
                // The dialog's share button reuses btnEvent, where its id selects shareTweet.
                btnShare.setOnClickListener(btnEvent);
                // From now on, taps outside the tweet input close the keyboard instead of taps
                // outside the code field.
                setOnTouchOutsideViewListener(inputTwitter, this);
            }
        }
    }

    private void openTwitterSharingIntent() {

        // Date Format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
        // TimeZone Set
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        sdf.setTimeZone(tz);
        Date date = new Date();
        // The Tokyo-time stamp uses unpadded month and day and goes after a blank line below the
        // message.
        String timeStamp = sdf.format(date);

        String shareTxt = checkStringFormat() + "\n" + "\n" + timeStamp;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("text/plain");

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean found = false;

        // The first ACTION_SEND text handler whose package starts with the Twitter app's package
        // name receives the intent directly, which skips the chooser.
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                found = true;
                break;
            }
        }

        if (found) {
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sendIntent);
        } else {
            // Without the Twitter app, the helper's checkAccess is used instead.
            twitterSNSHelper.checkAccess();
        }
    }

    private void shareTweet() {
        // Nothing is posted until authorisation has filled token and secret.
        if (token != null && secret != null) {
            if (isNullOrEmpty(tweetTxt)) {
                tweetTxt = checkStringFormat();
            }

            // posting is reset in both callbacks; the dialog is dismissed only on success, so
            // after an error it stays open for another attempt.
            posting = true;
            twitterSNSHelper.postTweet(token, secret, tweetTxt, new TwitterSNSHelper.ResponseData() {
                @Override
                public void finish(JSONObject response) {
                    Log.d("TWITTER_SHARE", "RESULT -> " + response.toString());
                    if(!isDestroyed())
                        tweetDialog.dismiss();
                    posting = false;
                }

                @Override
                public void error(String code, String message) {
                    posting = false;
                }
            });
        }
    }

    public boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Locks or unlocks the swipe-to-close gesture attached in onCreate.
     */
    private void lockSlidr(boolean isLock) {
        if (isLock) {
            slidrInterface.lock();
        } else {
            slidrInterface.unlock();
        }
    }

    /**
     * After 2000 ms it dismisses whatever dialog the field holds at that moment and clears
     * isShowing, which allows another copy.
     */
    private void displayMessage(){
        new Handler().postDelayed(() -> {
            if(!isDestroyed()){
                dialog.dismiss();
            }
            isShowing = false;
        }, 2000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN on a visible registered view is checked, against its on-screen
        // rectangle in raw coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && mOnTouchOutsideViewListener != null
                && mTouchOutsideView != null && mTouchOutsideView
                .getVisibility() == View.VISIBLE) {
            Rect outRect = new Rect();
            mTouchOutsideView.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                mOnTouchOutsideViewListener.onTouchOutside(mTouchOutsideView,
                        event);
            }

        }
        // The event is always passed on, so an outside tap both closes the keyboard and reaches
        // its target view.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onTouchOutside(View view, MotionEvent event) {
        keyboardUtils.closeKeyboard(getWindow());
    }

    @Override
    public void save(JSONObject mDatas) {

    }

    private void ReproTrackShare(){
        // The tracked event name is the same for every share target and for the copy actions.
        Repro.track("【タップ】シェア");
        Log.d("DEBUG_REPRO","SUCCESS");
    }


    public boolean issNull(Object obj) {
        return obj == null;
    }


    @Override
    protected void onDestroy() {
        // The references are cleared after super.onDestroy; pending callbacks check isDestroyed
        // before touching dialogs.
        super.onDestroy();
        dialog = null;
        loader = null;
        shareDialog = null;
        keyboardUtils = null;
    }
}
