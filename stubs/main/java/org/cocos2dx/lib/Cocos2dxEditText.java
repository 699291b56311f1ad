// Stand-in for the cocos2d-x engine's Cocos2dxEditText (the engine can't be had here).
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The engine's text input box over its GL view. */
public class Cocos2dxEditText extends EditText {
    private Cocos2dxGLSurfaceView view;

    public Cocos2dxEditText(Context context) {
        super(context);
    }

    public Cocos2dxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCocos2dxGLSurfaceView(Cocos2dxGLSurfaceView view) {
        this.view = view;
    }
}
