/*
 * Shows three fixed pages filled from SessionUtil. getItemViewType returns the position, so
 * onCreateViewHolder inflates one layout per page and onBindViewHolder can cast the holder by
 * position alone. Page 0 shows personal fields, the CR expiry date and a photo, page 1 binds
 * nothing, and page 2 shows a QR code turned 90 degrees.
 */
package com.cyteto.hitclub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CarteiraPagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Each cast relies on getItemViewType mapping position to type one to one. Changing either
        // side without the other throws ClassCastException.
        when(position) {

            0 -> {
                val h = holder as Carteira1VH
                val sessao = SessionUtil(h.context)

                h.txtNome?.text = sessao.nome
                h.txtCPF?.text = sessao.cpf
                h.txtRG?.text = sessao.rg
                h.txtCR?.text = sessao.cr
                // A missing expiry date clears the field rather than leaving any earlier text.
                if(sessao.dataVencimentoCR != null)
                    h.txtValidadeCR?.text = DateUtil.dateToString(sessao.dataVencimentoCR!!, "dd/MM/yyyy")
                else
                    h.txtValidadeCR?.text = ""
                h.txtMatricula?.text = sessao.matricula

                // A blank or absent photo falls back to the avatar drawable. imgFoto is
                // dereferenced with !!, so the page 1 layout must contain R.id.imgFoto.
                if(sessao.foto != null && !sessao.foto.isNullOrBlank()) {
                    val bitmap = Base64Util.convertString64ToImage(sessao.foto!!)
                    h.imgFoto!!.setImageBitmap(ImageUtil.rotateBitmap(bitmap, 90f))
                } else
                    h.imgFoto!!.setImageResource(R.drawable.avatar_hit)
            }

            2 -> {
                val h = holder as Carteira3VH
                val sessao = SessionUtil(h.context)

                // With no QR code, the image view keeps whatever the layout or an earlier bind put
                // there.
                if(sessao.qrCode != null && !sessao.qrCode.isNullOrBlank()) {
                    val bitmapOrg = Base64Util.convertString64ToImage(sessao.qrCode!!)

                    val matrix = Matrix()
                    matrix.postRotate(90f)
                    // Rotating through the matrix swaps width and height, so a 200x300 source
                    // gives a 300x200 bitmap. The true flag turns on filtering.
                    val bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.width, bitmapOrg.height, matrix, true)

                    h.imgQRCode!!.setImageBitmap(bitmap)
                }
            }

        }
    }

    override fun getItemViewType(position: Int) = position

    override fun getItemCount() = 3

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Type 0, and any value other than 1 or 2, reaches the else branch and gets the first page
        // layout.
        when(viewType) {
            2 -> return object : Carteira3VH(parent.context, LayoutInflater.from(parent.context).inflate(
                R.layout.carteira_page3,
                parent,
                false
            )) {}
            1 -> return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.carteira_page2,
                parent,
                false
            )) {}
            else -> { return object : Carteira1VH(parent.context, LayoutInflater.from(parent.context).inflate(
                R.layout.carteira_page1,
                parent,
                false
            )) {} }
        }
    }

    // Item 1

    protected open inner class Carteira1VH(ctx: Context, view: View?) : RecyclerView.ViewHolder(view!!) {

        /**
         * The parent's context, used when binding to build SessionUtil.
         */
        val context = ctx

        /**
         * These are nullable lookups. A missing id yields null, and the safe-call assignments in
         * onBindViewHolder then skip that field.
         */
        val txtNome = itemView.findViewById<TextView?>(R.id.txtNome)
        val txtCPF = itemView.findViewById<TextView?>(R.id.txtCPF)
        val txtCR = itemView.findViewById<TextView?>(R.id.txtCR)
        val txtValidadeCR = itemView.findViewById<TextView?>(R.id.txtValidadeCR)
        val txtRG = itemView.findViewById<TextView?>(R.id.txtRG)
        val txtMatricula = itemView.findViewById<TextView?>(R.id.txtMatricula)
        val imgFoto = itemView.findViewById<ImageView?>(R.id.imgFoto)

    }

    // Item 3

    protected open inner class Carteira3VH(ctx: Context, view: View?) : RecyclerView.ViewHolder(view!!) {

        val context = ctx

        val imgQRCode = itemView.findViewById<ImageView?>(R.id.imgQrCode)

    }


}
