/*
 * Login screen that authenticates with a username and password, or through Facebook or Google.
 * Every path ends in login, which posts an AtiradorModel to ApiClient.clientAuth.login, stores the
 * returned JWT and profile in SessionUtil, and opens MainActivity. onCreate first resets the
 * session to the signed-out state and prefills the remembered email and saved password. Facebook
 * results reach the code through callbackManager and Google results through RC_SIGN_IN_GOOGLE,
 * both in onActivityResult. A dialog registers or resets a password by CPF, and a bottom sheet
 * offers contact links.
 */
package com.cyteto.hitclub

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val RC_REGISTER_GOOGLE: Int = 9002
/**
 * Request code that ties the sign-in intent started in initLoginGoogle to its branch in
 * onActivityResult; every other request code is forwarded to the Facebook callback manager.
 */
val RC_SIGN_IN_GOOGLE: Int = 9001

class LoginActivity : AppCompatActivity() {

    /**
     * Kept as a field so the positive-button handler and the success callback in cadastrarSenha
     * can reach the same dialog.
     */
    var dialogRegister: AlertDialog? = null
    /**
     * Contact bottom sheet; each contact action dismisses it through this field, so those actions
     * run only after showDialogContato has set it.
     */
    private var mBottomDialogContato: BottomSheetDialog? = null
    //Google
    private var mGoogleSignInClient: GoogleSignInClient? = null
   //Facebook
    private var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle("ACME RANGE")

        val username = findViewById<TextInputLayout>(R.id.username)
        val password = findViewById<TextInputLayout>(R.id.password)
        val btLogin = findViewById<Button>(R.id.btEntrar)
        val loading = findViewById<ProgressBar>(R.id.loading)
        val btLimpar = findViewById<Button>(R.id.btLimpar)
        val linkRecuperarSenha = findViewById<TextView>(R.id.linkRecuperarSenha)
        val linkContato = findViewById<TextView>(R.id.linkContato)
        val switchSalvarSenha = findViewById<Switch>(R.id.switchSalvarSenha)
        val session = SessionUtil(this)
        // Entering this screen signs the user out. The token gets the same "123" value that
        // LauncherActivity rejects, and the profile fields are cleared. email and senha are kept,
        // so the form can be prefilled below.
        session.token = "123"
        session.cpf = null
        session.cr = null
        session.rg = null
        session.dataVencimentoCR = null
        session.nome = null
        session.foto = null
        session.qrCode = null
        session.matricula = null


        val lastEmail=session.email;
        if (lastEmail!=null){
            username.editText?.setText(lastEmail)
        }
        val lastSenha = session.senha;
        // A non-empty saved password means the user chose to remember it last time, so the switch
        // is turned back on; otherwise both the field and the switch are reset.
        if (lastSenha!=null&&lastSenha.isNotEmpty()){
            password.editText?.setText(session.senha)
            switchSalvarSenha?.isChecked=true
        }else{
            password.editText?.setText("")
            switchSalvarSenha?.isChecked=false
        }

        // btEntrar
        btLogin.setOnClickListener {
            actionEntrar(session)
        }
        // btLimpar
        btLimpar.setOnClickListener {
            actionLimpar()
        }
        linkRecuperarSenha.setOnClickListener{
            showCadastrarSenha()
        }
        linkContato.setOnClickListener{
            showDialogContato()
        }
        initLoginFacebook()
        initLoginGoogle()


    }

    private fun actionLimpar() {
        val username = findViewById<TextInputLayout>(R.id.username)
        val password = findViewById<TextInputLayout>(R.id.password)
        username.editText?.setText("")
        password.editText?.setText("")
    }

    @SuppressLint("SuspiciousIndentation")
    private fun actionEntrar(session: SessionUtil) {
        val username = findViewById<TextInputLayout>(R.id.username)
        val password = findViewById<TextInputLayout>(R.id.password)
        // Both fields must be non-empty after trimming, but login receives the untrimmed text.
        if (username.editText!!.text.trim().isNotEmpty() && password.editText!!.text.trim().isNotEmpty()) {

            val switchSalvarSenha= findViewById<Switch>(R.id.switchSalvarSenha)

            // Inside login, the switch state decides whether the password is persisted; the
            // provider ids and tokens are null for a plain login.
            login(this,username.editText?.text.toString(), password.editText?.text.toString(), session,switchSalvarSenha?.isChecked,null,null,null,null)
                    } else {
            DialogUtil.showWarningDialog(this, "Validação", "É obrigatório informar o email ou CPF, e senha de login no app.")
        }
    }

    private fun initLoginFacebook() {

        // Each call creates a new CallbackManager and registers a fresh callback on the button.
        // The dismiss listener in showCadastrarSenha calls this method again, so callbackManager
        // always holds the latest instance, which onActivityResult forwards to.
        callbackManager = CallbackManager.Factory.create()

        val loginButton = findViewById<LoginButton>(R.id.login_button)
        loginButton.setPermissions("email")
        // Logging out of any earlier Facebook session makes each button press start a new login
        // instead of reusing a cached one.
        LoginManager.getInstance().logOut()
        loginButton.registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {

                // With a valid current token, the profile is fetched asynchronously through a
                // Graph "me" request limited to id, name and email; without one, nothing happens.
                if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken()!!.isExpired) {
                    // Certifique-se de que a chave não esteja expirada
                    val request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken()
                    ) { _, response ->
                        val jsonObject = response!!.jsonObject
                        if (jsonObject != null) {
                            // If email or another requested field is missing, getString throws
                            // JSONException, which is swallowed, so no login happens and no
                            // message is shown.
                            try {
                                val name = jsonObject.getString("name")
                                val email = jsonObject.getString("email")
                                val id = jsonObject.getString("id")

                                val session = SessionUtil(this@LoginActivity);
                                // The username is the Facebook email, and the password is "F@"
                                // plus the Facebook id, with the id and access token sent
                                // alongside. salvarSenha is false, so login clears any stored
                                // password.
                                login(this@LoginActivity,email, "F@$id", session,false,id, AccessToken.getCurrentAccessToken()!!.token,null,null)
                                LoginManager.getInstance().logOut()

                            } catch (_: JSONException) {
                            }
                        }
                    }

                    val parameters = Bundle()
                    parameters.putString("fields", "id,name,email")
                    request.parameters = parameters
                    request.executeAsync()
                }
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
            }
        })
    }

    private fun initLoginGoogle() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso); // Build a GoogleSignInClient with the options specified by gso.
        val signInButton = findViewById<SignInButton>(R.id.login_button_google)
        // Relabels the button by casting its first child to TextView, which assumes that child is
        // a TextView; any other type throws ClassCastException.
        val childAt = signInButton.getChildAt(0)
        (childAt as TextView).text = "Entrar com Google";
        signInButton.setOnClickListener(View.OnClickListener {
            val signInIntent = mGoogleSignInClient!!.getSignInIntent();
            // The result comes back to onActivityResult under RC_SIGN_IN_GOOGLE.
            startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
        })

    }

    override fun onStart() {
        super.onStart()
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        // Signing out a remembered account keeps an earlier Google sign-in from carrying over into
        // this screen.
        if (account != null) {
            mGoogleSignInClient!!.signOut()
                    .addOnCompleteListener { }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == RC_SIGN_IN_GOOGLE) {
            // The loading dialog is shown before the task is read and stays up through login,
            // whose own show call is skipped while this dialog is visible. Only a failed task
            // closes it here.
            LoadingUtil.show(this)
            super.onActivityResult(requestCode, resultCode, data)
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }else{
        // Pass the activity result back to the Facebook SDK
        callbackManager!!.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
           }

    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the catch shows
            // the message and closes the loading dialog.
            val account = completedTask.getResult(ApiException::class.java)
            // Signed in successfully
            if (account!=null){
                val email = account.email
                val id = account.id
                val idToken = account.idToken
                val session = SessionUtil(this@LoginActivity)
                // As in the Facebook path, the password is "Go@" plus the account id, and the id
                // and ID token travel as idGoogle and tokenGoogle. With no email, login is not
                // called.
                if (email!=null){
                login(this,email, "Go@$id", session,false,null,null,id,idToken)
                }
                // Signs out of the Google client right after starting login; the server call in
                // flight continues on its own.
                mGoogleSignInClient!!.signOut().addOnCompleteListener { }
            }

        } catch (e: ApiException) {
            DialogUtil.showErrorDialog(this, "Google", e.localizedMessage)
           e.printStackTrace()
            LoadingUtil.close()
               }
    }

    /**
     * Shared by all three sign-in paths. It stops with a warning when offline; otherwise it shows
     * a loading dialog and sends the credentials and optional provider data asynchronously. On
     * HTTP 200 it writes the session and opens MainActivity. A 401 shows the invalid-credentials
     * message, other codes go to NetworkUtils.throwsHttpError, and transport failures show the
     * exception message. On Android, Retrofit delivers these callbacks on the main thread.
     */
    fun login(context: Context,username:String,password:String,sessionUtil: SessionUtil,salvarSenha:Boolean?,idFacebook:String?,tokenFacebook:String?,idGoogle:String?,tokenGoogle:String?){
        //conectado a internet
        if (!NetworkUtils.isNetworkAvailable(context)) {
            DialogUtil.showWarningDialog(context, "Sem Conexão!!!", "Não foi possível conectar a internet. Verifique sua conexão e tente novamente.")
            return
        }
        LoadingUtil.show(context, "Aguarde")
        // login na api
        val loginRequest = AtiradorModel()
        loginRequest.email = username
        loginRequest.password = password
        loginRequest.idFacebook=idFacebook
        loginRequest.tokenFacebook=tokenFacebook
        loginRequest.idGoogle=idGoogle
        loginRequest.tokenGoogle=tokenGoogle
        val call: Call<AtiradorModel> = ApiClient.clientAuth.login(loginRequest)
        call.enqueue(object : Callback<AtiradorModel> {
            override fun onResponse(call: Call<AtiradorModel>, response: Response<AtiradorModel>) {

                // Closed before any branch, so both the success path and the error dialogs run
                // without the loading overlay.
                LoadingUtil.close()

                if (response.code() == 200) {
                    val loginResponse = response.body()
                    val token: String? = loginResponse?.tokenJWT
                    // Read before email is overwritten, so the comparison below sees the previous
                    // user.
                    val emailLast= sessionUtil.email;
                    sessionUtil.token = token
                    sessionUtil.email = username
                    // A null salvarSenha counts as false, which clears any previously stored
                    // password.
                    if(salvarSenha==true){
                        sessionUtil.senha = password
                    }else{
                        sessionUtil.senha = null
                    }
                    // limpar data da atualizacao dos dados do aluno
                    if (emailLast!=username){
                        sessionUtil.lastUpdate=null
                        sessionUtil.lastUpdateGeral=null
                        sessionUtil.lastUpdateExercicios=null
                        sessionUtil.lastUpdateTreinos=null
                        sessionUtil.dataVencimentoCR=null
                    }
                    sessionUtil.idAluno = 0
                    sessionUtil.nome = loginResponse?.nomeCompleto
                    sessionUtil.cpf = loginResponse?.cpf
                    sessionUtil.dataVencimentoCR = loginResponse?.validadeCR
                    sessionUtil.matricula = loginResponse?.matricula
                    sessionUtil.cr = loginResponse?.cr
                    sessionUtil.rg = loginResponse?.rg
                    sessionUtil.foto = loginResponse?.foto
                    sessionUtil.qrCode = loginResponse?.qrCode
                    // When both RG and issuer are non-blank, rg is stored as "RG / issuer", e.g.
                    // "1234567" and "SSP" give "1234567 / SSP"; otherwise the plain rg from above
                    // stays.
                    if(loginResponse?.rgEmissor!=null && !loginResponse.rgEmissor.isNullOrBlank() && loginResponse.rg!=null && !loginResponse.rg.isNullOrBlank()) {
                        sessionUtil.rg =
                            loginResponse.rg+" / "+ loginResponse.rgEmissor
                    }

                    //atividade
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    startActivity(intent)
                } else if (response.code() == 401) {
                    DialogUtil.showErrorDialog(context, "Erro", "Usuário ou senha inválidos")
                } else {
                    NetworkUtils.throwsHttpError(context, response)

                }
            }

            override fun onFailure(call: Call<AtiradorModel>, t: Throwable?) {
                DialogUtil.showErrorDialog(context, "Erro ao acessar o servidor" + ":" + t?.localizedMessage)
                LoadingUtil.close()
            }
        })
    }

    /**
     * Replaces the action-bar title with a centered, bold, white TextView. Setting displayOptions
     * to DISPLAY_SHOW_CUSTOM alone turns off the other display flags, so only the custom view is
     * shown.
     */
    fun setTitle(title: String?) {
        getSupportActionBar()!!.setHomeButtonEnabled(true)
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        val textTitle = TextView(this)
        textTitle.setText(title)
        textTitle.setTextSize(18F)
        textTitle.setTypeface(null, Typeface.BOLD)
        textTitle.setLayoutParams(LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        textTitle.gravity = Gravity.CENTER
        textTitle.setTextColor(resources.getColor(R.color.white))
        getSupportActionBar()!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        getSupportActionBar()!!.setCustomView(textTitle)
    }


    private fun showDialogContato() {

        // A failure while building the sheet is only printed, and the screen is left as it was.
        try {
            val viewContato: View =layoutInflater.inflate(R.layout.dialog_action_contatos, null)
            mBottomDialogContato = BottomSheetDialog(this)
            mBottomDialogContato!!.setContentView(viewContato)
            mBottomDialogContato!!.show()
            // Clearing the default background of the design_bottom_sheet container leaves only the
            // inflated layout's own background visible.
            mBottomDialogContato!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!.background = null
             val btInstagram = viewContato.findViewById<LinearLayout>(R.id.btActionInstagram)
             val btEmail = viewContato.findViewById<LinearLayout>(R.id.btActionEmail)
             val btWhtasapp = viewContato.findViewById<LinearLayout>(R.id.btActionWhtasapp)
            val btFechar = viewContato.findViewById<LinearLayout>(R.id.btActionFechar)
            btFechar.setOnClickListener {
                mBottomDialogContato!!.dismiss()
            }
             btInstagram.setOnClickListener { showInstagram() }
            btEmail.setOnClickListener { showEmail() }
            btWhtasapp.setOnClickListener { showWhatsapp() }

        } catch (ex: Exception) {
             ex.printStackTrace()
        }

    }

    /**
     * Tries the Instagram app first through setPackage. ActivityNotFoundException means no
     * activity in that package handled the intent, so the profile opens through any handler of a
     * plain ACTION_VIEW. The sheet is dismissed either way.
     */
    private fun showInstagram() {
        val uri = Uri.parse("http://instagram.com/_u/acmerange_official")
        val instagram = Intent(Intent.ACTION_VIEW, uri)
        instagram.setPackage("com.instagram.android")
        try {
            startActivity(instagram)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/acmerange_official")
                    )
            )
        }
        mBottomDialogContato!!.dismiss()
    }

    /**
     * Same app-first pattern as showInstagram: if the WhatsApp package cannot handle the link, the
     * same link opens through an unrestricted ACTION_VIEW.
     */
    private fun showWhatsapp() {

        val uri = Uri.parse("https://api.whatsapp.com/send?phone=5511900000000")
        val whatsApp = Intent(Intent.ACTION_VIEW, uri)
        whatsApp.setPackage("com.whatsapp")
        try {
            startActivity(whatsApp)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://api.whatsapp.com/send?phone=5511900000000")
                    )
            )
        }

        mBottomDialogContato!!.dismiss()

    }

    /**
     * Sends a prefilled message through a chooser, so the user picks the mail app; the sheet is
     * dismissed right after launching.
     */
    private fun showEmail() {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "plain/text"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("contato@acmerange.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, "[Acme Range]Contato App")
        i.putExtra(
                Intent.EXTRA_TEXT,
                "Digite aqui sua dúvida"
        )
        startActivity(Intent.createChooser(i, "Enviando email..."))
        mBottomDialogContato!!.dismiss()
    }

    private fun showCadastrarSenha() {

        val builder = AlertDialog.Builder(this@LoginActivity)
        builder.setTitle("Cadastrar ou Recuperar Senha")
        // Parent used for the layout params of the dialog content
        val parent = findViewById<ViewGroup>(R.id.containerLoginMain)
        // Use LayoutInflater to inflate the custom layout
        val inflater = LayoutInflater.from(this)
        val dialogLayout =inflater.inflate(R.layout.recuperar_senha_dialog_layout, parent, false)
        // Find views in the custom layout
        val txtCPF =dialogLayout.findViewById<TextInputLayout>(R.id.txtCPF)
        val txtSenha =dialogLayout.findViewById<TextInputLayout>(R.id.txtSenha)
        val txtConfirmarSenha =dialogLayout.findViewById<TextInputLayout>(R.id.txtConfirmarSenha)
        builder.setView(dialogLayout)
        // The positive button gets an empty listener here and its real handler in the show
        // listener. AlertDialog's own button handling dismisses on click, while a listener set
        // directly on the Button does not, so the dialog stays open when validation fails.
        builder
            .setPositiveButton(R.string.enviar) { dialog, id -> }
            .setNegativeButton(R.string.cancelar) { dialog, id ->
                dialog.cancel()
            }
        // Create the AlertDialog object
        dialogRegister =  builder.create()
        // Closing this dialog re-runs initLoginFacebook, which creates a new callbackManager and
        // re-registers the Facebook button.
        dialogRegister!!.setOnDismissListener {
           initLoginFacebook()
        }
        // getButton returns the button only after the dialog has been shown, hence the lookup
        // inside the show listener.
        dialogRegister?.setOnShowListener {
                val button = dialogRegister!!.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    // All three fields must be non-blank and the two passwords must match exactly
                    // before the request is sent.
                    if(txtCPF.editText?.text.isNullOrBlank()||txtConfirmarSenha.editText?.text.isNullOrBlank()||txtSenha.editText?.text.isNullOrBlank()){
                        DialogUtil.showWarningDialog(this, "Atenção", "Todos os campos são obrigatórios")
                    }else{
                        if(txtSenha.editText?.text.toString()!=txtConfirmarSenha.editText?.text.toString()){
                            DialogUtil.showWarningDialog(this, "Atenção", "As senhas não conferem, devem ser iguais")
                        }else{
                            val atirador = AtiradorModel()
                            atirador.cpf=txtCPF.editText?.text.toString()
                            atirador.password=txtSenha.editText?.text.toString()
                            // The same text goes into both password and senha.
                            atirador.senha=txtSenha.editText?.text.toString()
                            cadastrarSenha(atirador,dialogRegister!!)
                        }

                    }

                }

        }
        dialogRegister?.show()

    }

    /**
     * Posts the model to ApiClient.clientAuth.cadastrarSenha under a loading dialog. On 200 it
     * shows the email from the response body and closes the registration dialog when the success
     * dialog's callback runs. Other codes and failures leave the registration dialog open behind
     * an error dialog.
     */
    private fun cadastrarSenha(atiradorModel: AtiradorModel, dialog: DialogInterface) {

        LoadingUtil.show(this)
        val call:Call<AtiradorModel> = ApiClient.clientAuth.cadastrarSenha(atiradorModel)
        call.enqueue(object : Callback<AtiradorModel> {
            override fun onResponse(call: Call<AtiradorModel>, response: Response<AtiradorModel>) {
                LoadingUtil.close()
                if (response.code() == 200) {
                    val atiradorModel = response.body()!!
                    DialogUtil.showSucccessDialog(this@LoginActivity, "Senha cadastrada com sucesso. " +
                            "Foi enviado para o email '${atiradorModel.email}' um limk para ativação da sua conta. Verifique na sua caixa de entrada. " +
                            "Caso não estiver lá, verifique se o email foi para o spam ou lixo eletrônico. Qualquer problema ou dúvidas entre em contato."
                        ) {
                        // When called from showCadastrarSenha, dialog and dialogRegister are the
                        // same dialog; dismissing it fires its dismiss listener and thus
                        // initLoginFacebook.
                        dialog.dismiss()
                        dialogRegister?.dismiss()
                    }
                } else {
                    NetworkUtils.throwsHttpError(this@LoginActivity, response)
                }
            }
            override fun onFailure(call: Call<AtiradorModel>?, t: Throwable?) {
                LoadingUtil.close()
                DialogUtil.showErrorDialog(this@LoginActivity, "Erro ao cadastrar senha: " + t?.message)
            }
        })

    }


}
