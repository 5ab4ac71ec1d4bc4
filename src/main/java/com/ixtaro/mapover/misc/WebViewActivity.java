/*
 * Shows one bundled HTML page from the app's assets in a WebView, chosen by the intent's data.
 * With no data it shows the help page with the navigation drawer, and loads a banner ad when
 * FileUtils.isProUser() returns true. The strings "eula", "third_party" and "privacy_policy" pick
 * the other three pages.
 */
package com.ixtaro.mapover.misc;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.utils.AdUtils;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.google.android.gms.ads.AdView;

public class WebViewActivity extends NavDrawerBaseActivity
{
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mWebView = findViewById(R.id.activity_webview);

        // Retrieve the passed data
        Intent intent = getIntent();
        // The data is compared as a whole string, so it must be exactly one of the three names,
        // with no scheme or path.
        Uri data = intent.getData();

        if (data == null) {
            createDrawer(this, toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setTitle("Map Over Help");
            mWebView.loadUrl("file:///android_asset/www/help_en.htm");

            // Ads are configured only on this help branch; the other pages never call
            // configureAds.
            if (FileUtils.isProUser())
                configureAds();
        }
        else {
            // Any other value matches no case, so nothing is loaded and the title stays as it was.
            switch (data.toString()) {
                case "eula":
                    //noinspection ConstantConditions
                    getSupportActionBar().setTitle("EULA");
                    mWebView.loadUrl("file:///android_asset/www/eula_en.htm");
                    break;
                case "third_party":
                    //noinspection ConstantConditions
                    getSupportActionBar().setTitle("Third Party Licenses");
                    mWebView.loadUrl("file:///android_asset/www/third_party_en.htm");
                    break;
                case "privacy_policy":
                    //noinspection ConstantConditions
                    getSupportActionBar().setTitle("Privacy Policy");
                    mWebView.loadUrl("file:///android_asset/www/privacy_policy_en.htm");
                    break;
            }
        }
    }

    @SuppressWarnings({"RedundantCast", "unused"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // On API levels 21 to 25 the override configuration is dropped and the base class never
        // receives it; other levels pass it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    private void configureAds()
    {
        // Load an ad into the AdMob banner view
        AdView adView = findViewById(R.id.ad_view);
        // The ad view is made visible only here, on the help branch.
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(AdUtils.getAdRequest());
    }

    @Override
    public void onBackPressed()
    {
        // Back first steps through pages visited inside the WebView, and leaves the activity only
        // when there is no earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }
}
