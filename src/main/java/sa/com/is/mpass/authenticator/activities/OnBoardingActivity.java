/*
 * Runs a five-page onboarding pager with a dot indicator and a language toggle, and leads to the
 * PIN setup screen. On creation it picks the UI language: the saved "userLang" preference wins,
 * otherwise the device language is used when it is "ar" or "en". The chosen locale is applied to
 * the resources, and the toggle link is set to name the other language. Tapping the link flips the
 * locale, saves it and restarts this activity. The page listener moves the highlighted dot and
 * slides the get-started button in on the last page and out when leaving it. loadData must fill
 * onBoardItems before the adapter is built, and setUiPageViewController must run after the adapter
 * exists because it sizes the dots from the adapter count.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Locale;

import sa.caltatix.al.oula.auth.R;

public class OnBoardingActivity extends AppCompatActivity {
    /**
     * One-based index of the last selected page (the listener increments position before storing
     * it); it starts at 0.
     */
    int previous_pos=0;
    private ViewPager onboard_pager;
    private LinearLayout pager_indicator;
    private int dotsCount;
    /**
     * One indicator view per page, created in setUiPageViewController and recoloured on every page
     * change.
     */
    private ImageView[] dots;
    ArrayList<OnBoardItem> onBoardItems = new ArrayList<>();
    private Button btn_get_started;
    private Button btn_skip_start;
    private OnBoard_Adapter mAdapter;
    private TextView langLink;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        btn_get_started = findViewById(R.id.btn_get_started);
        btn_skip_start = findViewById(R.id.btn_skip_start);
        onboard_pager = findViewById(R.id.pager_introduction);
        pager_indicator = findViewById(R.id.viewPagerCountDots);
        langLink = findViewById(R.id.chgLangLink);
        // Two-letter language code of the default locale, used only when no choice has been saved.
        String deviceLanguage = Locale.getDefault().getLanguage();
        SecurePreferences securePreferences =
                new SecurePreferences(OnBoardingActivity.this, "my-preferences",
                        "YOUR_PREFERENCES_SECRET_KEY", true);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // A saved choice overrides the device language; a saved value other than "en" or "ar"
        // changes nothing.
        String userLan = securePreferences.getString("userLang");
        if (userLan != null) {
            if (userLan.equals("en")) {
                // setLocale is used from API 17 onward, and older versions assign the public
                // locale field directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    conf.setLocale(new Locale("en"));
                } else {
                    conf.locale = new Locale("en");
                }
                // The link shows the label of the language it switches to. The click handler
                // compares the link text with these exact literals to decide the direction.
                langLink.setText("\u0639\u0631\u0628\u0649");
                securePreferences.put("userLang", "en");
                // setContentView already ran, so views inflated above keep the texts loaded before
                // this update, while loadData runs later and reads its page titles and
                // descriptions in the new locale.
                res.updateConfiguration(conf, dm);
            }
            else if(userLan.equals("ar")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    conf.setLocale(new Locale("ar"));
                } else {
                    conf.locale = new Locale("ar");
                }
                langLink.setText("English");
                securePreferences.put("userLang", "ar");
                res.updateConfiguration(conf, dm);
            }
        } else {
            // With no saved choice, only "ar" and "en" device languages set and save a locale; any
            // other language saves nothing and leaves the link text from the layout, and
            // updateConfiguration then reapplies the unchanged configuration.
            if (deviceLanguage.equals("ar")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    conf.setLocale(new Locale("ar"));
                } else {
                    conf.locale = new Locale("ar");
                }
                securePreferences.put("userLang", "ar");
                langLink.setText("English");
            } else if (deviceLanguage.equals("en")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    conf.setLocale(new Locale("en"));
                } else {
                    conf.locale = new Locale("en");
                }
                securePreferences.put("userLang", "en");
                langLink.setText(R.string.arabic);
            }
            res.updateConfiguration(conf, dm);
        }
        langLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurePreferences securePreferences =
                        new SecurePreferences(OnBoardingActivity.this, "my-preferences",
                                "YOUR_PREFERENCES_SECRET_KEY", true);
                String userLang = securePreferences.getString("userLang");
                Resources res;
                DisplayMetrics dm;
                Configuration conf;
                // The direction depends only on the current link text: "English" switches to
                // English, the escaped label switches to Arabic, and any other text changes
                // nothing before the restart.
                if (langLink.getText().equals("English")) {
                    res = getResources();
                    dm = res.getDisplayMetrics();
                    conf = res.getConfiguration();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        conf.setLocale(new Locale("en"));
                    } else {
                        conf.locale = new Locale("en");
                    }
                    langLink.setText("\u0639\u0631\u0628\u0649");
                    securePreferences.put("userLang", "en");
                    res.updateConfiguration(conf, dm);
                } else if (langLink.getText().equals("\u0639\u0631\u0628\u0649")) {
                    res = getResources();
                    dm = res.getDisplayMetrics();
                    conf = res.getConfiguration();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        conf.setLocale(new Locale("ar"));
                    } else {
                        conf.locale = new Locale("ar");
                    }
                    langLink.setText("English");
                    securePreferences.put("userLang", "ar");
                    res.updateConfiguration(conf, dm);
                }
                // Starts a fresh copy of this activity so every view inflates under the new
                // locale; the current instance is not finished.
                Intent onBoardingIntent = new Intent(OnBoardingActivity.this, OnBoardingActivity.class);
                startActivity(onBoardingIntent);
            }
        });
        // Must precede the adapter creation below, which takes onBoardItems as its data.
        loadData();

        btn_skip_start.setOnClickListener(view -> {
            Intent intent = new Intent(OnBoardingActivity.this, PINActivity.class);
            startActivity(intent);
        });
        mAdapter = new OnBoard_Adapter(this, onBoardItems);
        onboard_pager.setAdapter(mAdapter);
        onboard_pager.setCurrentItem(0);
        onboard_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every dot is reset first, so only the selected page ends up highlighted.
                for (int i = 0; i<dotsCount; i++){
                    dots[i].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.non_selected_item_dot));
                }
                dots[position].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.selected_item_dot));
                // After the increment, position is one-based. With 5 pages, moving from index 3 to
                // 4 gives position 5 equal to dotsCount with previous_pos 4, so the button slides
                // in. Moving back from 4 to 3 gives position 4 equal to dotsCount minus 1 with
                // previous_pos 5, so it slides out and skip returns. Jumps of more than one page
                // trigger neither branch.
                if (++position == dotsCount && previous_pos == dotsCount - 1){
                    show_animation();
                } else if (position == dotsCount - 1 && previous_pos == dotsCount){
                    hide_animation();
                    btn_skip_start.setVisibility(View.VISIBLE);
                }
                previous_pos = position;
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        btn_get_started.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnBoardingActivity.this, PINActivity.class);
                startActivity(intent);
            }
        });
        setUiPageViewController();
    }

    /**
     * Builds the pages from three parallel arrays; the loop bound of 5 must match their lengths.
     * Items are appended, so a second call would duplicate every page.
     */
    public void loadData(){
        int[] header = {R.string.ob_header1,R.string.ob_header2,R.string.ob_header3,R.string.ob_header4, R.string.ob_header5};
        int[] description = {R.string.ob_desc1, R.string.ob_desc2, R.string.ob_desc3, R.string.ob_desc4, R.string.ob_desc5};
        int[] images = {R.drawable.onboard_page1, R.drawable.onboard_page2, R.drawable.onboard_page3, R.drawable.onboard_page4, R.drawable.onboard_page5};
        OnBoardItem item;
        for (int i = 0; i < 5; i++){
            item = new OnBoardItem();
            item.setImageID(images[i]);
            item.setTitle(getResources().getString(header[i]));
            item.setDescription(getResources().getString(description[i]));
            onBoardItems.add(item);
        }
    }

    /**
     * When the slide-up starts, skip becomes invisible and get-started becomes visible; clearing
     * the animation at the end leaves the button where the layout puts it.
     */
    public void show_animation(){
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_anim);
        btn_get_started.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                btn_skip_start.setVisibility(View.INVISIBLE);
                btn_get_started.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btn_get_started.clearAnimation();
            }
        });
    }

    /**
     * get-started is set to GONE only when the slide-down ends, so it stays visible while it
     * animates out.
     */
    public void hide_animation(){
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_anim);
        btn_get_started.startAnimation(slideDown);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btn_get_started.clearAnimation();
                btn_get_started.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Adds one dot per adapter page with 6-pixel side margins, and highlights dots[0] to match
     * setCurrentItem(0). This needs at least one page, since dots[0] is indexed.
     */
    private void setUiPageViewController() {
        dotsCount = mAdapter.getCount();
        dots = new ImageView[dotsCount];
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.non_selected_item_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(6, 0, 6, 0);
            pager_indicator.addView(dots[i], params);
        }
        dots[0].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.selected_item_dot));
    }
}
