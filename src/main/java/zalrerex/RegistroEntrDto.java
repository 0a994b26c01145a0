/*
 * Holds what is known about one tracked item, built up from successive notification mails:
 * identifiers, size and count values kept as text, start and end date strings, error text, a list
 * of stage lines, a process id and the time of the last event. Fields start with placeholder
 * values ("0" for errors, counts and sizes, one "0" stage, empty training folder), so a record
 * made from a sparse mail still prints. Both date accessors drop one leading colon. toString emits
 * a semicolon row whose column order matches the short report header.
 */
package zalrerex;

import com.src.util.fechas.UtilidadesFecha;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RegistroEntrDto {

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    /**
     * The stage list starts with a single "0" so toString's last-element lookup finds an element
     * before any stage line has arrived; the mail parser replaces this list the first time a mail
     * carries a stage.
     */
    public RegistroEntrDto() {
        errores = "0";
        etapas = new ArrayList<String>();
        etapas.add("0");
    }

    public String getDirTraining() {
        return dirTraining;
    }

    public void setDirTraining(String dirTraining) {
        this.dirTraining = dirTraining;
    }

    public Date getFechaUltEvn() {
        return fechaUltEvn;
    }

    public void setFechaUltEvn(Date fechaUltEvn) {
        this.fechaUltEvn = fechaUltEvn;
    }

    public String getCcs() {
        return ccs;
    }

    public void setCcs(String ccs) {
        this.ccs = ccs;
    }

    public String getNh() {
        return nh;
    }

    public void setNh(String nh) {
        this.nh = nh;
    }


    public String getNumObj() {
        return numObj;
    }

    public void setNumObj(String numObj) {
        this.numObj = numObj;
    }

    public String getAncho() {
        return ancho;
    }

    public void setAncho(String ancho) {
        this.ancho = ancho;
    }

    public String getAlto() {
        return alto;
    }

    public void setAlto(String alto) {
        this.alto = alto;
    }
 

    public String getCcc() {
        return ccc;
    }

    public void setCcc(String ccc) {
        this.ccc = ccc;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getIdObj() {
        return idObj;
    }

    public void setIdObj(String idObj) {
        this.idObj = idObj;
    }

    /**
     * The getter also writes the trimmed value back to the field. Each call drops at most one
     * colon, so ":text" becomes "text".
     */
    public String getFecha_ini() {
        if (fecha_ini != null
                && fecha_ini.startsWith(
                        ":"
                )) {
            fecha_ini = fecha_ini.substring(1);
        }
        return fecha_ini;
    }

    /**
     * Drops one leading colon before storing. With the getter doing the same, "::x" is stored as
     * ":x" and later read back as "x".
     */
    public void setFecha_ini(String fecha_ini) {
        if (fecha_ini != null
                && fecha_ini.startsWith(
                        ":"
                )) {
            fecha_ini = fecha_ini.substring(1);
        }
        this.fecha_ini = fecha_ini;
    }

    public String getFecha_fin() {
        if (fecha_fin != null
                && fecha_fin.startsWith(
                        ":"
                )) {
            fecha_fin = fecha_fin.substring(1);
        }
        return fecha_fin;
    }

    public void setFecha_fin(String fecha_fin) {
        if (fecha_fin != null
                && fecha_fin.startsWith(
                        ":"
                )) {
            fecha_fin = fecha_fin.substring(1);
        }
        this.fecha_fin = fecha_fin;
    }

    public String getErrores() {
        return errores;
    }

    public void setErrores(String errores) {
        this.errores = errores;
    }

    /**
     * Returns the live list, not a copy; the mail parser appends stage lines to it in place.
     */
    public List<String> getEtapas() {
        return etapas;
    }

    public void setEtapas(List<String> etapas) {
        this.etapas = etapas;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
    private String idObj;
    private String fecha;
    private String fecha_ini;
    private String fecha_fin;
    private String errores;
    private List<String> etapas;
    private String estado;
    private String ccs;
    private String nh;
    /**
     * Count and size values are kept as strings and default to "0", so the reports show 0 when a
     * mail never sent them.
     */
    private String numObj = "0";
    private String ancho = "0";
    private String alto = "0";
    private String ccc;
    private String msg;
    private String pid;
    private Date fechaUltEvn;
    private String dirTraining = "";

    /**
     * Fields are joined in the order HOST, OBJ, ESTADO, FECHAINI, FECHA_FIN, last stage, errors,
     * message, process id, last-event time. Any unset field prints as "null" through string
     * concatenation.
     */
    @Override
    public String toString() {
        return nh + ";" + idObj + ";" + estado + ";" + fecha_ini + ";" + fecha_fin + ";" + etapas.get(etapas.size() - 1) + ";" + errores + ";" + msg + ";" + pid + ";" + UtilidadesFecha.convertirFecha(fechaUltEvn, "dd/MM/yyyy HH:mm:ss");
    }
}
