/*
 * Keeps the signed-in user's session and sync bookkeeping in the app's default SharedPreferences
 * under fixed string keys, and each setter commits one key at a time. Dates are stored as text in
 * the "ddMMyyyy-HHmmss" pattern (or "ddMMyyyy" for the CR due date) through DateUtil, and are
 * parsed back with the same pattern. Getters return an empty string, 0, false or an empty array
 * when a key is unset. Several instances see the same data, because they all read the same default
 * preferences file.
 */
package com.cyteto.hitclub;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class SessionUtil {

    /**
     * Default preferences for the given context; every key below lives in this one shared file, so
     * keys must stay unique across the class.
     */
    private SharedPreferences prefs;

    public SessionUtil(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setToken(String token) {
        // commit() writes synchronously and returns only after the change is stored, so a getter
        // called right after sees the new value.
        prefs.edit().putString("token", token).commit();
    }

    public String getToken() {
        // An unset token reads as an empty string, never null, so callers can test length without
        // a null check.
        return prefs.getString("token", "");
    }

    public void setNome(String nome) {
        prefs.edit().putString("nome", nome).commit();
    }

    public String getNome() {
        return prefs.getString("nome", "");
    }

    public void setLastUpdate(String lastUpdate)
    {
        prefs.edit().putString("lastUpdate", lastUpdate).commit();
    }

    /**
     * A null date stores a null string, which SharedPreferences treats as removing the key;
     * getLastUpdate then falls back to its default.
     */
    public void setLastUpdate(Date lastUpdate)
    {
        String dt = null;
        if(lastUpdate != null)
            dt = DateUtil.INSTANCE.dateToString(lastUpdate,"ddMMyyyy-HHmmss");

        prefs.edit().putString("lastUpdate", dt).commit();
    }
    public Date getLastUpdate()
    {
        String dt = prefs.getString("lastUpdate", "");
        // A missing or removed value is replaced by a fixed early moment: by the pattern,
        // "01011800-000000" is 1 January 1800 at 00:00:00, earlier than any real stored timestamp.
        if(dt == null || dt.length() == 0)
            dt = "01011800-000000";

        // The parse pattern must match the one used when saving, otherwise stored strings no
        // longer read back as the same Date.
        return DateUtil.INSTANCE.stringToDate(dt,"ddMMyyyy-HHmmss");
    }

    /**
     * Same store-and-fallback scheme as setLastUpdate, but kept under its own key so this
     * timestamp is tracked independently.
     */
    public void setLastUpdateGeral(Date lastUpdateGeral)
    {
        String dt = null;
        if(lastUpdateGeral != null)
            dt = DateUtil.INSTANCE.dateToString(lastUpdateGeral,"ddMMyyyy-HHmmss");

        prefs.edit().putString("lastUpdateGeral", dt).commit();
    }
    public Date getLastUpdateGeral()
    {
        String dt = prefs.getString("lastUpdateGeral", "");
        if(dt == null || dt.length() == 0)
            dt = "01011800-000000";

        return DateUtil.INSTANCE.stringToDate(dt,"ddMMyyyy-HHmmss");
    }

    public void setLastUpdateExercicios(Date lastUpdateExercicios)
    {
        String dt = null;
        if(lastUpdateExercicios != null)
            dt = DateUtil.INSTANCE.dateToString(lastUpdateExercicios,"ddMMyyyy-HHmmss");

        prefs.edit().putString("lastUpdateExercicios", dt).commit();
    }
    public Date getLastUpdateExercicios()
    {
        String dt = prefs.getString("lastUpdateExercicios", "");
        if(dt == null || dt.length() == 0)
            dt = "01011800-000000";

        return DateUtil.INSTANCE.stringToDate(dt,"ddMMyyyy-HHmmss");
    }

    public void setLastUpdateTreinos(Date lastUpdateTreinos)
    {
        String dt = null;
        if(lastUpdateTreinos != null)
            dt = DateUtil.INSTANCE.dateToString(lastUpdateTreinos,"ddMMyyyy-HHmmss");

        prefs.edit().putString("lastUpdateTreinos", dt).commit();
    }
    public Date getLastUpdateTreinos()
    {
        String dt = prefs.getString("lastUpdateTreinos", "");
        if(dt == null || dt.length() == 0)
            dt = "01011800-000000";

        return DateUtil.INSTANCE.stringToDate(dt,"ddMMyyyy-HHmmss");
    }

    /**
     * Only the day is kept here ("ddMMyyyy"), so any time of day in the passed Date is dropped
     * when saved.
     */
    public void setDataVencimentoCR(Date data)
    {
        String dt = null;
        if(data != null)
            dt = DateUtil.INSTANCE.dateToString(data,"ddMMyyyy");

        prefs.edit().putString("dataVencimentoCR", dt).commit();
    }
    public Date getDataVencimentoCR()
    {
        String dt = prefs.getString("dataVencimentoCR", "");
        // Unlike the lastUpdate getters, an unset due date yields null rather than a fallback
        // date, so callers must handle null.
        if(dt == null || dt.length() == 0)
            return null;

        return DateUtil.INSTANCE.stringToDate(dt,"ddMMyyyy");
    }

    /**
     * The two parts of the id go to separate keys, idAlunoD for index 0 and idAlunoV for index 1;
     * a null array clears both keys.
     */
    public void setAlunoId(String[] ids)
    {
        if(ids == null)
        {
            prefs.edit().putString("idAlunoD", null).commit();
            prefs.edit().putString("idAlunoV", null).commit();
            return;
        }

        // Reads indexes 0 and 1, so a non-null array needs at least two elements.
        prefs.edit().putString("idAlunoD", ids[0]).commit();
        prefs.edit().putString("idAlunoV", ids[1]).commit();
    }

    public void setIdAluno(Long id)
    {
        prefs.edit().putLong("idAluno", id).commit();
    }
    /**
     * Numeric values default to 0 when the key has never been written.
     */
    public Long getIdAluno() {return prefs.getLong("idAluno", 0L);}
    public void setTotalAlunos(Long total) { prefs.edit().putLong("totalAlunos", total).commit(); }

    public Long getTotalAlunos() {return prefs.getLong("totalAlunos", 0L);}
    public void setTotalTreinos(Long total) { prefs.edit().putLong("totalTreinos", total).commit(); }
    public Long getTotalTreinos() {return prefs.getLong("totalTreinos", 0L);}
    public void setTotalFeedabacks(Long total) { prefs.edit().putLong("totalFeedabacks", total).commit(); }
    public Long getTotalFeedabacks() {return prefs.getLong("totalFeedabacks", 0L);}
    public void setTotalAvaliacoes(Long total) { prefs.edit().putLong("totalAvaliacoes", total).commit(); }
    public Long getTotalAvaliacoes() {return prefs.getLong("totalAvaliacoes", 0L);}

    /**
     * Returns both parts only when both are present; if either key is missing or empty the result
     * is a zero-length array, so callers check length before indexing.
     */
    public String[] getAlunoId()
    {
        String idD = prefs.getString("idAlunoD", "");
        String idV = prefs.getString("idAlunoV", "");

        if(idD == null || idV == null || idD.isEmpty() || idV.isEmpty())
            return new String[0];

        return new String[]{idD,idV};
    }


    public void setFoto(String foto) {prefs.edit().putString("foto", foto).commit();}
    public String getFoto() {return prefs.getString("foto", "");}

    public void setQrCode(String qrCode) {prefs.edit().putString("qrCode", qrCode).commit();}
    public String getQrCode() {return prefs.getString("qrCode", "");}

    public void setCpf(String cpf) {prefs.edit().putString("cpf", cpf).commit();}
    public String getCpf() {return prefs.getString("cpf", "");}

    public void setRG(String rg) {prefs.edit().putString("rg", rg).commit();}
    public String getRG() {return prefs.getString("rg", "");}

    public void setCR(String cr) {prefs.edit().putString("cr", cr).commit();}
    public String getCR() {return prefs.getString("cr", "");}

    public void setMatricula(String matricula) { prefs.edit().putString("matricula", matricula).commit(); }
    public String getMatricula() { return prefs.getString("matricula", ""); }

    /**
     * The flag is stored under the key "zerar", which the getter below reads back with a default
     * of false.
     */
    public void setZerou(Boolean val) {prefs.edit().putBoolean("zerar", val).commit();}
    public Boolean getZerou() {return prefs.getBoolean("zerar", false);}

    public void setTreinador(String treinador) {prefs.edit().putString("treinador", treinador).commit();}
    public String getTreinador() {return prefs.getString("treinador", "");}

    /**
     * Builds an HTTP Authorization value from the stored token; with no token set the result is
     * just "Bearer " followed by nothing.
     */
    public String getAuthorization() {
        return "Bearer " + prefs.getString("token", "");
    }

    public void setEmail(String email) { prefs.edit().putString("email", email).commit(); }
    public String getEmail() { return prefs.getString("email", ""); }

    public void setSenha(String senha) { prefs.edit().putString("senha", senha).commit(); }
    public String getSenha() { return prefs.getString("senha", ""); }

}
