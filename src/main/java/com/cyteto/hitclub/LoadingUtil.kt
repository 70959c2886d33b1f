/*
 * Keeps one shared loading dialog in a companion field. show builds and displays a non-cancelable
 * dialog with a centered message, and does nothing while a dialog is already on screen. close
 * dismisses the dialog and clears the field. Calls therefore do not nest: a single close ends
 * every overlapping show.
 */
package com.cyteto.hitclub

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.tamsiree.rxui.view.dialog.RxDialogShapeLoading

class LoadingUtil{
    companion object {
        var rxDialogShapeLoading: RxDialogShapeLoading? = null;

        fun showAguardeUmInstante(context: Context){
            show(context, "Aguarde um instante...");
        }

        fun show(context: Context, msg:String ="Aguarde!!!"){
            if (rxDialogShapeLoading != null && rxDialogShapeLoading?.isShowing() == true) {
                return;
            }

            rxDialogShapeLoading = RxDialogShapeLoading(context);
            val textView: TextView = rxDialogShapeLoading!!.getLoadingView().findViewById(R.id.promptTV);

            textView.setGravity(Gravity.CENTER);
            rxDialogShapeLoading!!.setLoadingText(msg);
            rxDialogShapeLoading!!.setCancelable(false);
            rxDialogShapeLoading!!.setCanceledOnTouchOutside(false);
            rxDialogShapeLoading!!.show();
        }

        fun close(){
            rxDialogShapeLoading?.dismiss();
            rxDialogShapeLoading = null;
        }
    }
}
