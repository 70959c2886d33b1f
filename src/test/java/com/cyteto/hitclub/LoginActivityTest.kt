/*
 * Drives the login screen against the club server that startHost runs on the loopback address. It
 * covers password sign-in, password registration through a dialog, the contact sheet, and the
 * Facebook and Google sign-in results. Before each test one member's password is registered, so
 * sign-ins can succeed. Server answers arrive later, so tests poll the main looper with waitFor.
 * Checks made right after a click cover only what the screen decides on its own.
 */
package com.cyteto.hitclub

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Builds a new SessionUtil on each use, so every read goes through what it stores for the
     * application.
     */
    private val session get() = SessionUtil(RuntimeEnvironment.getApplication())

    @Before
    fun registerMember() {
        startHost()
        // Registering the CPF sets the password the server checks at login. A 200 also shows the
        // CPF is among the server's members.
        val answer = ApiClient.clientAuth.cadastrarSenha(AtiradorModel(cpf = "12345678909", password = "s3nha")).execute()
        assertEquals(200, answer.code())
    }

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Fills both fields and the save-password switch, then taps Enter. The answer comes later, so
     * callers wait for its effect.
     */
    private fun signIn(user: String, password: String, savePassword: Boolean): LoginActivity {
        val activity = open()
        activity.findViewById<TextInputLayout>(R.id.username).editText!!.setText(user)
        activity.findViewById<TextInputLayout>(R.id.password).editText!!.setText(password)
        activity.findViewById<Switch>(R.id.switchSalvarSenha).isChecked = savePassword
        activity.findViewById<Button>(R.id.btEntrar).performClick()
        return activity
    }

    private fun waitForScreen(activity: Activity): String {
        // peek leaves the intent queued, and nextStartedActivity then takes it off, so a later
        // call sees the next start.
        waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    private fun waitForDialogWith(text: String) = waitFor("a dialog with '$text'") {
        latestDialogTexts().any { it.contains(text) }
    }

    @Test
    fun signInWithCpfOpensCardAndFillsSession() {
        // The CPF typed with dots and dash is accepted, because the server matches CPFs by their
        // digits.
        val activity = signIn("123.456.789-09", "s3nha", true)
        assertEquals(MainActivity::class.java.name, waitForScreen(activity))
        assertEquals("Ana Paula Souza", session.nome)
        assertEquals("12345678909", session.cpf)
        assertEquals("12.345.678-9 / SSP/SP", session.rg)
        assertEquals("CR-000123", session.cr)
        assertEquals("31/05/2027", DateUtil.dateToString(session.dataVencimentoCR!!))
        assertEquals("HC-0001", session.matricula)
        // The e-mail slot keeps what was typed as the user, here the formatted CPF. The password
        // is kept because the switch was on.
        assertEquals("123.456.789-09", session.email)
        assertEquals("s3nha", session.senha)
        // The photo, the drawn QR code and the issued token vary, so only their presence is
        // checked. Requiring more than 10 characters rules out the three-character "123".
        assertTrue(session.foto.isNotEmpty() && session.qrCode.isNotEmpty() && session.token.length > 10)
    }

    @Test
    fun signInWithoutSavingKeepsNoPasswordAndRgWithoutIssuerAlone() {
        // A second member gets a password here, since the shared setup registers only the first.
        ApiClient.clientAuth.cadastrarSenha(AtiradorModel(cpf = "98765432100", password = "outra")).execute()
        val activity = signIn("bruno.lima@example.com", "outra", false)
        assertEquals(MainActivity::class.java.name, waitForScreen(activity))
        // This member's RG is expected bare, without the " / " and issuer part the first member
        // shows.
        assertEquals("98.765.432-1", session.rg)
        // Signing in with the switch off stores an empty password.
        assertEquals("", session.senha)
    }

    @Test
    fun wrongPasswordAndBlankFieldsWarn() {
        signIn("ana.souza@example.com", "errada", true)
        // The wrong password reaches the server and its 401 message comes back later, so the test
        // polls. The blank password is refused by the screen itself, so its Validação dialog is up
        // at once.
        waitForDialogWith("Usuário ou senha inválidos")
        signIn("ana.souza@example.com", " ", true)
        assertTrue(latestDialogTexts().contains("Validação"))
    }

    @Test
    fun noNetworkSaysSemConexao() {
        // Clearing the shadow's active network makes isNetworkAvailable false, so the offline
        // dialog shows right after the click.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java))
            .setActiveNetworkInfo(null)
        signIn("ana.souza@example.com", "s3nha", true)
        assertTrue(latestDialogTexts().contains("Sem Conexão!!!"))
    }

    @Test
    fun openingSignsOutAndFillsLastLogin() {
        session.token = "a-session-token"
        session.nome = "Ana"
        session.email = "ana.souza@example.com"
        session.senha = "s3nha"
        // Opening the screen signs out: the token goes back to "123" and the name is cleared. The
        // saved user and password stay, prefilling the form with the switch on.
        val activity = open()
        assertEquals("123", session.token)
        assertEquals("", session.nome)
        val username = activity.findViewById<TextInputLayout>(R.id.username).editText!!
        val password = activity.findViewById<TextInputLayout>(R.id.password).editText!!
        assertEquals("ana.souza@example.com", username.text.toString())
        assertEquals("s3nha", password.text.toString())
        assertTrue(activity.findViewById<Switch>(R.id.switchSalvarSenha).isChecked)
        activity.findViewById<Button>(R.id.btLimpar).performClick()
        assertEquals("", username.text.toString() + password.text.toString())
    }

    private fun registerDialog(cpf: String, senha: String, confirmar: String) {
        val activity = open()
        // The recover-password link opens the registration dialog. Idling the looper lets it show
        // before ShadowDialog is read.
        activity.findViewById<TextView>(R.id.linkRecuperarSenha).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.txtCPF).editText!!.setText(cpf)
        dialog.findViewById<TextInputLayout>(R.id.txtSenha).editText!!.setText(senha)
        dialog.findViewById<TextInputLayout>(R.id.txtConfirmarSenha).editText!!.setText(confirmar)
        // The positive button submits. The screen's own field checks are read right after, while
        // server answers are waited for.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun registrationNamesTheMembersEmail() {
        registerDialog("12345678909", "nova", "nova")
        // On success the dialog names the member's e-mail, taken from the member record the server
        // returns.
        waitForDialogWith("ana.souza@example.com")
        registerDialog("12345678909", "nova", "")
        // An empty confirmation, and then a different one, each get their own message at once,
        // before any server answer.
        assertTrue(latestDialogTexts().contains("Todos os campos são obrigatórios"))
        registerDialog("12345678909", "nova", "outra")
        assertTrue(latestDialogTexts().contains("As senhas não conferem, devem ser iguais"))
    }

    @Test
    fun registrationOfUnknownCpfShowsServerMessage() {
        registerDialog("11111111111", "nova", "nova")
        // An unknown CPF gets a 404. NetworkUtils.throwsHttpError shows it with the server's
        // message as text and "Erro 404" as title.
        waitForDialogWith("CPF não encontrado entre os membros do clube")
        assertTrue(latestDialogTexts().contains("Erro 404"))
    }

    @Test
    fun contactSheetStartsEachActionAndFallsBackToBrowser() {
        val activity = open()
        // The application's shadow records starts made from any context, including the sheet's.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Each tap on the contact link opens a new bottom sheet, which is then the latest dialog.
        fun sheet(): BottomSheetDialog {
            activity.findViewById<TextView>(R.id.linkContato).performClick()
            return ShadowDialog.getLatestDialog() as BottomSheetDialog
        }
        sheet().findViewById<android.view.View>(R.id.btActionEmail)!!.performClick()
        // E-mail goes out as a chooser wrapping an ACTION_SEND intent.
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        sheet().findViewById<android.view.View>(R.id.btActionWhtasapp)!!.performClick()
        assertEquals("com.whatsapp", app.nextStartedActivity.`package`)
        // Without the Instagram app, the browser opens the profile.
        app.checkActivities(true)
        // checkActivities(true) makes any start that no activity resolves throw, and only this
        // browser intent gets a resolver. So the Instagram app intent fails, and the screen must
        // fall back to the browser.
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/acmerange_official"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(browser, ResolveInfo())
        val instagram = sheet()
        instagram.findViewById<android.view.View>(R.id.btActionInstagram)!!.performClick()
        assertEquals(browser.data, app.nextStartedActivity.data)
        // The Instagram action dismisses its sheet, just as the close action does.
        assertFalse(instagram.isShowing)
        val closing = sheet()
        closing.findViewById<android.view.View>(R.id.btActionFechar)!!.performClick()
        assertFalse(closing.isShowing)
    }

    @Test
    fun facebookLoginRequestsMeForTheToken() {
        // With debug mode and REQUESTS logging on, the SDK's Graph requests appear in ShadowLog at
        // DEBUG level, where the last wait looks for them.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS)
        val activity = open()
        activity.findViewById<android.view.View>(R.id.login_button).performClick()
        // The login button starts the SDK's activity for a result, and its intent is needed to
        // answer it.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Facebook's login server can't be had: its success result is given back as the SDK's
        // FacebookActivity would return it.
        val request = LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS,
            "rerequest", FacebookSdk.getApplicationId(), "auth-id")
        // The token expires an hour from now, so the SDK keeps it as the current token.
        val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), "4242", listOf("email"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(System.currentTimeMillis() + 3_600_000), null, null)
        val result = Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
        // Answering the started intent routes the result through the activity to the SDK's
        // callback, which stores the token.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertEquals("fb-token", AccessToken.getCurrentAccessToken()!!.token)
        waitFor("the Graph me request") {
            // A request for /me with the id, name and email fields shows the screen asks who owns
            // the token. Its answer is not awaited.
            ShadowLog.getLogs().any { it.type == Log.DEBUG && it.msg.contains("/me?") && it.msg.contains("fields=id%2Cname%2Cemail") }
        }
    }

    @Test
    fun googleResultSignsInWithItsIdOrShowsError() {
        val activity = open()
        val button = activity.findViewById<SignInButton>(R.id.login_button_google)
        // The button's first child is its label, so both the text check and the click go through
        // it.
        assertEquals("Entrar com Google", (button.getChildAt(0) as TextView).text)
        button.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RC_SIGN_IN_GOOGLE, started.requestCode)
        // The start for a result is also queued as a plain start. Taking it off here lets
        // waitForScreen find the main screen rather than the Google intent.
        assertEquals(started.intent, shadowOf(activity).nextStartedActivity)
        // Google's sign-in server can't be had: the result carries an account as SignInHubActivity
        // returns it (zaa is the SDK's own factory for a full account).
        val account = GoogleSignInAccount.zaa("g-77", "id-token", "ana.souza@example.com", "Ana", null, null, null,
            Date().time / 1000 + 3600, "g-77", emptySet())
        // These extras are the keys the Google sign-in client reads from a result intent. The
        // account's expiry is in seconds, one hour ahead.
        val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        // The account leads to a server sign-in without a password, and the member's record then
        // fills the session.
        assertEquals(MainActivity::class.java.name, waitForScreen(activity))
        assertEquals("Ana Paula Souza", session.nome)

        // A cancelled result with no data must show an error dialog that mentions Google.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue(latestDialogTexts().contains("Google"))
    }
}
