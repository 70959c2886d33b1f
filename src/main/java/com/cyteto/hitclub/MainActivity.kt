/*
 * Home screen that shows three card pages in a ViewPager2 with a dot indicator. Its page
 * transformer remembers each page's view and shows the share link only for page3. Sharing renders
 * the remembered pages into one bitmap through ImageUtil, embeds that bitmap in a PDF in the cache
 * directory and offers the PDF through a FileProvider URI. Sign-out resets SessionUtil and returns
 * to LoginActivity. At start, the Firebase messaging token is fetched and sent to the server with
 * the session's bearer token.
 */
package com.cyteto.hitclub

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.pdf.PdfWriter
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import java.io.File
import java.io.FileOutputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Set only by the page transformer, so each field stays null until the transformer has run for
     * its page; createPDF needs all three.
     */
    var page1: View? = null
    var page2: View? = null
    var page3: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val indicator = findViewById<SpringDotsIndicator>(R.id.spring_dots_indicator)
        val viewPager: ViewPager2 = findViewById(R.id.view_pager2)
        viewPager.setAdapter(CarteiraPagerAdapter())

        var linkCompartilhar = findViewById<TextView>(R.id.linkGerar)

        var pageTransformer = ZoomOutPageTransformer()
        // The transformer is called for attached pages as the pager scrolls. Besides the zoom
        // effect, it records page views by id and sets the share link's visibility from the page
        // it was given, visible only for page3.
        viewPager.setPageTransformer { page, position ->
            pageTransformer.transformPage(page, position)
            when (page.id) {
                R.id.page1 -> {
                    this.page1 = page
                    linkCompartilhar.setVisibility(View.GONE);
                }
                R.id.page2 -> {
                    this.page2 = page
                    linkCompartilhar.setVisibility(View.GONE);
                }
                R.id.page3 -> {
                    this.page3 = page
                    linkCompartilhar.setVisibility(View.VISIBLE);
                }
            }
        }
        indicator.setViewPager2(viewPager)
        setTitle("HIT CLUB")

        findViewById<TextView>(R.id.linkSair).setOnClickListener {
            actionSair()
        }

        linkCompartilhar.setOnClickListener {
            createPDF()
        }

        getTokenFirebase()
    }

    private fun createPDF(){

        // Each page is captured at its current size and turned a quarter turn counter-clockwise
        // before the three are stacked; merge then recycles these rotated copies.
        var b1 =
            ImageUtil.rotateBitmap(ImageUtil.getBitmapFromView(this.page1!!) ,-90F)
        var b2 =
            ImageUtil.rotateBitmap(ImageUtil.getBitmapFromView(this.page2!!) ,-90F)
        var b3 =
            ImageUtil.rotateBitmap(ImageUtil.getBitmapFromView(this.page3!!) ,-90F)

        val bitmap = ImageUtil.merge(b1, b2, b3)
        // iText reads this PNG back from the cache directory as the PDF image; both files have
        // fixed names and are overwritten on each share.
        val file = ImageUtil.bitmapToFile(this, bitmap,"carteira_hitclub.png")

        //CRIA PDF
        var doc = Document()

        val app = application
        val dirfile = app.cacheDir
        val pdfFile = File(dirfile, "carteira_hitclub.pdf")
        if (!pdfFile.exists()) {
            pdfFile.createNewFile()
        }

        val pdfWriter = PdfWriter.getInstance(doc, FileOutputStream(pdfFile))
        doc.open()

        val image = Image.getInstance(file.absolutePath)
        // scalePercent takes a percentage, so the image always ends up 36800/100 = 368 points
        // wide, whatever its pixel width; a 1000 px image, for example, is scaled by 36.8%.
        val scaler = 36800F / image.width
        image.scalePercent(scaler)
        image.alignment = Image.ALIGN_MIDDLE
        doc.add(image)
        doc.close()
        // FileProvider needs a provider declared with the authority packageName + ".provider" that
        // covers the cache directory; the read-URI flag lets the receiving app open the file.
        val photoURI =
            FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", pdfFile)

        val shareFile = Intent()
        shareFile.action = Intent.ACTION_SEND
        shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareFile.type = contentResolver.getType(photoURI)
        shareFile.putExtra(
            Intent.EXTRA_TEXT,
            "Segue em anexo a carteirinha digital do HITCLUT em formato PDF"
        )
        shareFile.putExtra(Intent.EXTRA_SUBJECT, "Carteirinha HitClub")
        shareFile.putExtra(Intent.EXTRA_STREAM, photoURI)
        startActivity(Intent.createChooser(shareFile, "Compartilhar com"))
    }


    private fun actionSair(){
        // After confirmation, the token is set to "123", the value LauncherActivity treats as
        // signed out, and the profile fields are cleared. email and saved password are kept for
        // the login form. The success dialog's callback then replaces this screen with
        // LoginActivity.
        DialogUtil.showConfrimationDialog(
            this,
            "Atenção!!!",
            "Deseja realmente finalizar a sessão do usuário?",
            {
                val session = SessionUtil(this)
                session.setToken("123")
                session.setCpf(null)
                session.setCR(null)
                session.setRG(null)
                session.setDataVencimentoCR(null)
                session.setNome(null)
                session.setFoto(null)
                session.setQrCode(null)
                session.setMatricula(null)

                DialogUtil.showSucccessDialog(
                    this,
                    "Login",
                    "Sessão finalizada com sucesso"
                ) {

                    showLoginView()
                }
            }
        )
    }

    fun showLoginView(){
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }


    fun setTitle(title: String) {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val textview = TextView(this)

        val layoutparams = LinearLayout.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.WRAP_CONTENT
        )
        textview.apply {
            text = title
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            layoutParams = layoutparams
            gravity = Gravity.CENTER
            setTextColor(this@MainActivity.getResources().getColor(R.color.white));
        }

        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(textview)
    }



    /**
     * The registration token is sent only when the session token is non-empty; a failed fetch is
     * logged and dropped.
     */
    fun getTokenFirebase() {
        Firebase.messaging.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("MainActivity", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            if (token != null) {
                var session = SessionUtil(applicationContext)
                if (session.getToken().length > 0) {
                    setTokenFireBase(token)
                }
            }
        })
    }

    /**
     * Sends the messaging token with the session token as a Bearer authorization header; non-200
     * responses and failures are only logged.
     */
    fun setTokenFireBase(token: String) {
        var session = SessionUtil(applicationContext)
        if (session.getToken() != null) {
            val authorization = "Bearer " + session.getToken()
            val call = ApiClient.clientAuth.setTokenFireBase(authorization, token)
            call.enqueue(object : Callback<Void?> {
                override fun onResponse(call: Call<Void?>?, response: Response<Void?>) {
                    if (response.code() != 200) {
                        Log.d("MainActivity", "Erro ao registrar o token")
                    }
                }

                override fun onFailure(call: Call<Void?>?, t: Throwable?) {
                    Log.d("MainActivity", "Erro!!!")
                }
            })
        }
    }
}
