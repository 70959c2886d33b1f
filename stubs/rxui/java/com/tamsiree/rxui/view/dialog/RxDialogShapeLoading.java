/*
 * Stand-in for the loading dialog of the RxUI library (com.tamsiree.rxui), which no registry here
 * serves: a plain dialog that shows a spinner and the prompt text, with only what LoadingUtil calls.
 */
package com.tamsiree.rxui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tamsiree.rxui.R;

public class RxDialogShapeLoading extends Dialog {

    private final View loadingView;

    public RxDialogShapeLoading(Context context) {
        super(context);
        loadingView = LayoutInflater.from(context).inflate(R.layout.dialog_shape_loading, null);
        setContentView(loadingView);
    }

    public View getLoadingView() {
        return loadingView;
    }

    public void setLoadingText(CharSequence text) {
        ((TextView) loadingView.findViewById(R.id.promptTV)).setText(text);
    }
}
