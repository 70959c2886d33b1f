package com.cyteto.hitclub

import android.widget.Button
import android.widget.Switch
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val session get() = SessionUtil(RuntimeEnvironment.getApplication())

    @Before
    fun registerMember() {
        startHost()
        val answer = ApiClient.clientAuth.cadastrarSenha(AtiradorModel(cpf = "12345678909", password = "s3nha")).execute()
        assertEquals(200, answer.code())
    }

    private fun signIn(user: String, password: String, savePassword: Boolean): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextInputLayout>(R.id.username).editText!!.setText(user)
        activity.findViewById<TextInputLayout>(R.id.password).editText!!.setText(password)
        activity.findViewById<Switch>(R.id.switchSalvarSenha).isChecked = savePassword
        activity.findViewById<Button>(R.id.btEntrar).performClick()
        return activity
    }

    @Test
    fun signInWithCpfOpensCardAndFillsSession() {
        val activity = signIn("123.456.789-09", "s3nha", true)
        waitFor("MainActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Ana Paula Souza", session.nome)
        assertEquals("12.345.678-9 / SSP/SP", session.rg)
        assertEquals("s3nha", session.senha)
        assertTrue(session.token.length > 10)
    }
}
