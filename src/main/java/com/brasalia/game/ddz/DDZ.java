/*
 * On creation, watches the soft keyboard and passes each new keyboard height to the engine through
 * GameUtilJni, posted to the GL thread of Global.mainActivity.
 */
package com.brasalia.game.ddz;

import android.os.Bundle;

import com.brasalia.mjq.lib.model.Global;
import com.valvatix.game.BaseActivity;
import com.valvatix.tcp.util.SoftKeyboardUtil;

import org.cocos2dx.util.GameUtilJni;

/**
 * 页面的主要逻辑
 */
public class DDZ extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftKeyboardUtil.observeSoftKeyboard(this, new SoftKeyboardUtil.OnSoftKeyboardChangeListener() {
            @Override
            public void onSoftKeyBoardChange(final int softKeybardHeight, boolean visible) {
                final int _softKeybardHeight = softKeybardHeight;
                // Only the height reaches the engine; the visible flag is not passed on.
                Global.mainActivity.runOnGLThread(new Runnable(){
                    @Override
                    public void run() {

                        GameUtilJni.openOrCloseSoftKeyBroad(_softKeybardHeight);
                    }
                });
            }
        });
    }
}
