/*
 * Tests the member card screen with a session filled before each test. It covers the card's pages
 * in a ViewPager2, the share link that writes the card as PNG and PDF and offers the PDF through
 * the app's file provider, sign-out, and the push token sent to the server. NATIVE graphics mode
 * gives real bitmaps, so image sizes and decoded PNGs can be checked. The looper is idled after
 * each page move, so views are laid out before they are read.
 */
package com.cyteto.hitclub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private val session get() = SessionUtil(RuntimeEnvironment.getApplication())

    private fun png(width: Int, height: Int): String {
        val out = ByteArrayOutputStream()
        // Encodes a blank bitmap of the given size as Base64 PNG, the form the session keeps for
        // the photo and the QR code. Different sizes let the tests tell the images apart and see
        // how they are turned.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    @Before
    fun storeMember() {
        startHost()
        session.token = "a-session-token"
        session.nome = "Ana Paula Souza"
        session.cpf = "12345678909"
        session.rg = "12.345.678-9 / SSP/SP"
        session.cr = "CR-000123"
        // Only the day is set, matching how the session keeps the CR expiry.
        session.dataVencimentoCR = DateUtil.stringToDate("2027-05-31", "yyyy-MM-dd")
        session.matricula = "HC-0001"
        session.foto = png(30, 20)
        session.qrCode = png(40, 10)
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun bitmapOf(view: ImageView) = (view.drawable as BitmapDrawable).bitmap

    private fun goToPage3(activity: MainActivity) {
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager2)
        // Each move is followed by an idle, so the pager lays out and runs its page callbacks
        // before the next move.
        pager.setCurrentItem(1, false)
        idle()
        pager.setCurrentItem(2, false)
        idle()
    }

    @Test
    fun cardShowsMemberOnPageOneAndTurnedQrCodeOnPageThree() {
        val activity = open()
        idle()
        assertEquals("HIT CLUB", (activity.supportActionBar!!.customView as TextView).text)
        val page1 = activity.findViewById<View>(R.id.page1)
        val shown = listOf(R.id.txtNome, R.id.txtCPF, R.id.txtRG, R.id.txtCR, R.id.txtValidadeCR, R.id.txtMatricula)
            .map { page1.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Ana Paula Souza", "12345678909", "12.345.678-9 / SSP/SP", "CR-000123", "31/05/2027", "HC-0001"), shown)
        val photo = bitmapOf(page1.findViewById(R.id.imgFoto))
        // The 30 × 20 photo comes back 20 wide and 30 high, so page one shows it turned a quarter.
        assertEquals(20 to 30, photo.width to photo.height)
        val share = activity.findViewById<TextView>(R.id.linkGerar)
        assertEquals(View.GONE, share.visibility)

        goToPage3(activity)
        val qrCode = bitmapOf(activity.findViewById(R.id.imgQrCode))
        // The 40 × 10 QR code is turned too, to 10 × 40, and the share link appears only on this
        // page.
        assertEquals(10 to 40, qrCode.width to qrCode.height)
        assertEquals(View.VISIBLE, share.visibility)
    }

    @Test
    fun shareWritesPdfAndOffersItThroughFileProvider() {
        // The app's file provider, as the system starts it; FileProvider keeps its paths in a static
        // cache, so this is the one test in the run that starts it.
        Robolectric.setupContentProvider(GenericFileProvider::class.java)
        val activity = open()
        goToPage3(activity)
        // The click writes the PNG and the PDF to the cache folder and starts the chooser, so both
        // files can be read right after.
        activity.findViewById<TextView>(R.id.linkGerar).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Compartilhar com", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        assertEquals("Carteirinha HitClub", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The authority is the package name plus ".provider", the one the file provider serves, so
        // the content resolver can open the URI.
        assertEquals("com.cyteto.hitclub.provider", uri.authority)
        val pdf = File(activity.cacheDir, "carteira_hitclub.pdf")
        // A PDF file begins with the five bytes %PDF-.
        assertTrue(pdf.readBytes().decodeToString(0, 5) == "%PDF-")
        // Reading through the provider gives the same bytes as the cache file, so the URI points
        // at that file.
        assertTrue(activity.contentResolver.openInputStream(uri)!!.readBytes().contentEquals(pdf.readBytes()))
        // The turned pages stack with 5 px gaps, so the image is the three page widths plus 10 px.
        val png = File(activity.cacheDir, "carteira_hitclub.png").readBytes()
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Example: pages 300 px wide each give an image 3 × 300 + 10 = 910 px high, since the
        // turned pages stack downwards.
        assertEquals(listOf(activity.page1, activity.page2, activity.page3).sumOf { it!!.width } + 10, image.height)
    }

    @Test
    fun signOutClearsSessionAndOpensLogin() {
        val activity = open()
        // Sign-out first asks for confirmation in a MaterialDialog, and its positive button does
        // the sign-out.
        activity.findViewById<TextView>(R.id.linkSair).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The token goes back to "123", the value the launcher treats as signed out, and every
        // text field and the CR expiry are cleared.
        assertEquals("123", session.token)
        assertEquals("", session.nome + session.cpf + session.rg + session.cr + session.matricula + session.foto + session.qrCode)
        assertEquals(null, session.dataVencimentoCR)
        val done = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(latestDialogTexts().contains("Sessão finalizada com sucesso"))
        // Only dismissing the success dialog opens login and finishes the card screen.
        done.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushTokenReachesServerOnlyWithIssuedSessionToken() {
        // Logs in so the session holds a token the server issued. The server's firebase endpoint
        // takes only issued tokens.
        ApiClient.clientAuth.cadastrarSenha(AtiradorModel(cpf = "12345678909", password = "s3nha")).execute()
        session.token = ApiClient.clientAuth.login(AtiradorModel(email = "12345678909", password = "s3nha"))
            .execute().body()!!.tokenJWT
        val activity = open()
        // Google's token service can't be had: the token request fails and is logged, as the code does.
        waitFor("the token failure log") { ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("Fetching FCM") } }
        // setTokenFireBase sends the push token with the session token as Bearer authorization,
        // and the server stores it by the member's CPF.
        activity.setTokenFireBase("push-token-1")
        waitFor("the push token at the server") { standIn.pushTokens["12345678909"] == "push-token-1" }

        // An unissued token gets a 401, which the activity logs under its tag, and the stored push
        // token stays as it was.
        session.token = "not-issued"
        activity.setTokenFireBase("push-token-2")
        waitFor("the refusal log") { ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Erro ao registrar o token" } }
        assertEquals("push-token-1", standIn.pushTokens["12345678909"])
    }
}
