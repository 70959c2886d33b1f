/*
 * Shows ready-made Material Dialogs alerts: warning, confirmation, two-choice, success and error.
 * Each helper builds a new MaterialDialog on the given context, sets the title and message and
 * shows it at once. The helpers differ only in button labels and icon. Callbacks are optional and
 * receive the dialog that was clicked.
 */
package com.cyteto.hitclub

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog

class DialogUtil {

    companion object {

        /**
         * Shows a single OK button with the warning icon; clickOK runs when OK is pressed.
         */
        fun showWarningDialog(context: Context, title: String, msg: String, clickOK: ((MaterialDialog) -> Unit)? = null) {

            MaterialDialog(context).show {
                title(text = title)
                message(text = msg)
                positiveButton(text = "OK", click = clickOK)
                icon(R.drawable.ic_warning)
            }

        }

        /**
         * In this Yes/No confirmation, clickYes is bound to the positive button and clickNo to the
         * negative one.
         */
        fun showConfrimationDialog(context: Context, title: String, msg: String, clickYes: ((MaterialDialog) -> Unit)? = null, clickNo: ((MaterialDialog) -> Unit)? = null) {
            MaterialDialog(context).show {
                title(text = title)
                message(text = msg)
                positiveButton(text = "Sim", click = clickYes)
                negativeButton(text = "Não", click = clickNo)
                icon(R.drawable.ic_warning)
            }
        }

        fun showEscolherAcessoDialog(context: Context, title: String, msg: String, clickAluno: ((MaterialDialog) -> Unit)? = null, clickTreinador: ((MaterialDialog) -> Unit)? = null) {
            // The labels are fixed: the first choice is the positive button and the second is the
            // negative one.
            showEscolherDialog(context, title, msg, "Aluno", "Treinador", clickAluno, clickTreinador)
        }

        /**
         * Unlike the other helpers, this one sets no icon.
         */
        fun showEscolherDialog(context: Context, title: String, msg: String, lButton1: String, lButton2: String,
                               click1: ((MaterialDialog) -> Unit)? = null, click2: ((MaterialDialog) -> Unit)? = null) {
            MaterialDialog(context).show {
                title(text = title)
                message(text = msg)
                positiveButton(text = lButton1, click = click1)
                negativeButton(text = lButton2, click = click2)
            }
        }

        fun showSucccessDialog(context: Context, title: String, msg: String, clickOK: ((MaterialDialog) -> Unit)? = null) {

            MaterialDialog(context).show {
                title(text = title)
                message(text = msg)
                positiveButton(text = "OK", click = clickOK)
                icon(R.drawable.ic_success)
            }

        }

        /**
         * Same as the overload above, but with the fixed title Sucesso.
         */
        fun showSucccessDialog(context: Context, msg: String, clickOK: ((MaterialDialog) -> Unit)? = null) {

            MaterialDialog(context).show {
                title(text = "Sucesso")
                message(text = msg)
                positiveButton(text = "OK", click = clickOK)
                icon(R.drawable.ic_success)
            }

        }

        /**
         * Uses a fixed title and an OK button with no callback, so callers cannot react to it
         * being pressed.
         */
        fun showErrorDialog(context: Context, msg: String) {

            MaterialDialog(context).show {
                title(text = "Erro!!!")
                message(text = msg)
                positiveButton(text = "OK")
                icon(R.drawable.ic_error)
            }

        }

        /**
         * Like the overload above, but the caller supplies the title.
         */
        fun showErrorDialog(context: Context, title: String, msg: String) {

            MaterialDialog(context).show {
                title(text = title)
                message(text = msg)
                positiveButton(text = "OK")
                icon(R.drawable.ic_error)
            }

        }

    }

}
