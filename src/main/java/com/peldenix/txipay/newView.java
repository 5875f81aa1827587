/*
 * Builds the activity's content view: a LinearLayout holding one empty ImageView, after applying a
 * translucent no-title theme to the given context.
 */
package com.peldenix.txipay;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

class newView extends LinearLayout {
    private ImageView imageView;

    public newView(Context context){
        super(context);
        
        context.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        
        imageView = new ImageView(context);
        addView(imageView);
    }

    public static newView buildView(Context context){
        return new newView(context);
    }
}
