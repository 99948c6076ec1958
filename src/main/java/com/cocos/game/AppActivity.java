/*
 * Activity whose onCreate starts the ad setup in a fixed order: AdInit.initTapAd, then Ad.init,
 * then Ad.SplashAd.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

import com.cocos.game.ad.Ad;
import com.cocos.game.ad.AdInit;

/**
 * The game's launcher activity, which the game engine normally provides; here it only starts the
 * ads as the game does.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdInit.initTapAd(this);
        Ad.init(this);
        Ad.SplashAd(this);
    }
}
