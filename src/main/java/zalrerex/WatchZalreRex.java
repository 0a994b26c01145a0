/*
 * Watches a mailbox for notification mails and turns them into one record per key, keyed by the
 * second colon-separated part of the subject. init must run first: it reads the properties file,
 * sets the XML and CSV paths, creates the map and configures the mail library. main reloads the
 * map from XML if present, then loops every fifteen minutes. Each pass fetches mails, merges them
 * through addRegistroCorreo and addRegIni, stops the remote instance named by a record that
 * reached TERMINADO_ENT or ERROR, saves the map to XML and rewrites the CSV report.
 */
package zalrerex;

import com.src.util.email.Email;
import com.src.util.email.EmailDto;
import com.src.util.fechas.UtilidadesFecha;
import com.src.util.xml.UtilidadesXML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import srcgoogleengine.SRCGoogleEngine;

public class WatchZalreRex implements Serializable {

    String smtp;
    String pop;
    String puerto_smtp;
    String puerto_pop;
    String from;
    String pass;
    String mime;
    /**
     * Path of the XML file that persists the record map between runs.
     */
    private String path_arch;
    private String path_arch_csv;
    /**
     * Sorted by key, so both reports list records in key order.
     */
    public TreeMap<String, RegistroEntrDto> resultados;

    public String getPath_arch() {
        return path_arch;
    }

    public void setPath_arch(String path_arch) {
        this.path_arch = path_arch;
    }
    /**
     * Line buffer for the report being written; each report method rebuilds it from scratch.
     */
    List<String> csv = new ArrayList<String>();
    Path pcsv;

    /**
     * Loads the properties file at rp. Any exception is only logged, so fields assigned after the
     * failing step keep their earlier values; the map stays null if it was never set.
     */
    public void init(String rp) {
        try (InputStream input = new FileInputStream(rp)) {
            Properties prop = new Properties();
            prop.load(input);
            smtp = prop.
                    getProperty(
                            "host_smtp"
                    );
            pop = prop.
                    getProperty(
                            "host_pop"
                    );
            puerto_smtp = prop.
                    getProperty(
                            "puerto_smtp"
                    );
            puerto_pop = prop.
                    getProperty(
                            "puerto_pop"
                    );
            from = prop.
                    getProperty(
                            "casilla"
                    );

            pass = prop.
                    getProperty(
                            "pass"
                    );

            path_arch = prop.getProperty(
                    "path_arch"
            );
            path_arch_csv = prop.
                    getProperty(
                            "path_arch_csv"
                    );
            pcsv = Paths.get(path_arch_csv);
            mime = "text/plain";
            resultados = new TreeMap<String, RegistroEntrDto>();
            csv = new ArrayList<String>();
            // Mail hosts and ports come from the properties just read, and TLS is switched on for
            // every later mail call.
            Email.initMail(smtp, pop, puerto_smtp, puerto_pop);
            Email.setTtls(true);
        } catch (Exception ex) {
            Logger.getLogger(
                    WatchZalreRex.class.getName()).log(
                            Level.SEVERE, null, ex);
        }

    }

    /**
     * The argument is not used. Returns null on any failure so main skips merging for that pass.
     */
    public List<EmailDto> getCorreos(boolean prim) {
        try {
            return Email.getEmailsImap(from, pass, true, "OPCVT", "TRAINING", false);

        } catch (Exception ex) {
            Logger.getLogger(WatchZalreRex.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

    }

    /**
     * Subject is split on ':' and needs at least four parts: index 1 is the map key and index 3
     * the state. Returns null for shorter subjects or an empty body, leaving the map untouched.
     */
    public RegistroEntrDto addRegistroCorreo(EmailDto em) {
        // Example: subject "a:K7:b:COMENZOENTRENAMIENTO:c:4321" updates record "K7", sets its
        // state, and later stores pid "4321".
        String[] sub = em.getSubject().split(":");
        if (em.getContenido() == null || sub.length <= 3) {
            return null;
        }
        // Carriage returns are removed so bodies with CRLF line ends still split into one entry
        // per line on "\n".
        String contenido = em.getContenido().trim().replace("\r", "");
        String[] cuerpo = contenido.split("\\n");
        // Reusing the existing record keeps values from earlier mails; the body only overwrites
        // the keys it carries.
        RegistroEntrDto res = resultados.get(sub[1]);
        if (res == null) {
            res = new RegistroEntrDto();
        }
        res.setEstado(sub[3]);
        res.setFechaUltEvn(em.getFechaEnvio());
        res = addRegIni(res, cuerpo);
        if (sub[3].equals("ERROR") || sub[3].equals("COMENZO") || sub[3].equals("MUESTRACREADA")) {
            // known state, nothing else to update
        } else if (sub[3].equals("COMENZOENTRENAMIENTO")) {
            if (sub.length > 5) {
                res.setPid(sub[5]); // subject field 5 carries the process id
            }
        } else if (sub[3].equals("ETAPA") || sub[3].equals("TERMINADO_ENT")) {
            // known state, nothing else to update
        } else {
            // For an unrecognised state, the last-event time becomes the local clock instead of
            // the mail's send time, and both message and errors record the full subject.
            res.setFechaUltEvn(new Date());
            res.setMsg("ERROR OPCION NO IDENTIFICADA:" + em.getSubject());
            res.setErrores("ERROR:" + em.getSubject());
            res.setEstado(sub[3]);
        }

        resultados.put(
                sub[1], res
        );
        System.out.println(res);
        return res;
    }

    // Reads the "KEY:value" lines of the mail body into the record
    private RegistroEntrDto addRegIni(RegistroEntrDto res, String[] cuerpo) {
        // Local to one call: the first ETAPA line in a mail replaces the whole stage list, and
        // later ETAPA lines in the same mail are appended. Stages from earlier mails, and the
        // initial "0", are dropped once a mail carries stages.
        boolean prim = true;
        for (int i = 0; i < cuerpo.length; i++) {
            // Keys are matched exactly and case-sensitively; lines with other keys are ignored.
            // valor is only the text up to the next colon, so "OPT:a:b" stores "a".
            String[] c0 = cuerpo[i].split(":");
            // A key with no value (no colon, or nothing after it) gives an empty value
            String valor = c0.length > 1 ? c0[1] : "";
            if (c0[0].equals("CCS")) {
                res.setCcs(valor);
            } else if (c0[0].equals("NH")) {
                res.setNh(valor);
            } else if (c0[0].equals("OBJ")) {
                res.setIdObj(valor);
            } else if (c0[0].equals("NUM_OBJ")) {
                res.setNumObj(valor);
            } else if (c0[0].equals("ANCHO")) {
                res.setAncho(valor);
            } else if (c0[0].equals("ALTO")) {
                res.setAlto(valor);
            } else if (c0[0].equals("OPT")) {
                res.setMsg(valor);
            } else if (c0[0].equals("CCC")) {
                res.setCcc(valor);
            } else if (c0[0].equals("DIRT")) {
                res.setDirTraining(valor);
            } else if (c0[0].equals("FECHA_INI_ENT"))
            {
                // Date lines take everything after the first colon instead of valor, because the
                // time part "HH:mm" holds a colon that split would cut off.
                res.setFecha_ini(cuerpo[i].substring(cuerpo[i].indexOf(":") + 1));
            } else if (c0[0].equals("FECHA")) {
                res.setFecha(cuerpo[i].substring(cuerpo[i].indexOf(":") + 1));
            } else if (c0[0].equals("FECHA_FIN_ENT"))
            {
                res.setFecha_fin(cuerpo[i].substring(cuerpo[i].indexOf(":") + 1));
            } else if (c0[0].equals("FIN_ENT")) {
                res.setMsg(valor);
            } else if (c0[0].equals("ERROR")) {
                // A bare "ERROR" line with no value stores the word "ERROR" itself rather than an
                // empty string.
                if (c0.length > 1) {
                    res.setErrores(c0[1]);
                } else {
                    res.setErrores(c0[0]);
                }

            } else if (c0[0].equals("ETAPA")) {
                if (prim) {
                    res.setEtapas(
                            new ArrayList<String>()
                    );
                    prim = false;
                }
                // Removes every "ETAPA:" occurrence, leaving the rest of the line, including any
                // "FECHA:" part used later for timing.
                res.getEtapas().add(cuerpo[i].replace("ETAPA:", ""));
            }

        }
        return res;
    }

    /**
     * Writes the short report; generateCSVReport writes to the same path and replaces this output.
     */
    public void guardarCSV() {
        try {
            // One header plus one toString row per record. Files.write with no options creates or
            // truncates the file and writes UTF-8.
            csv = new ArrayList<String>();
            Iterator<RegistroEntrDto> it = resultados.values().iterator();
            csv.add(
                    "HOST;OBJ;ESTADO;FECHAINI;FECHA_FIN;ETAPA;ERROR;MSG;PID;FECHAULTEV"
            );
            while (it.hasNext()) {
                RegistroEntrDto res = it.next();
                csv.add(
                        res.toString()
                );
            }
            Files.write(
                    pcsv, csv
            );

        } catch (IOException ex) {
            Logger.getLogger(WatchZalreRex.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static void main(String[] args) {
        // Default properties file, replaced by the first command-line argument when given.
        String rp = "confwact.properties";
        if (args.length > 0) {
            rp = args[0];
        }
        WatchZalreRex wm = new WatchZalreRex();
        wm.init(rp);
        List<EmailDto> correos = null;
        boolean prim = true;
        // The saved map is restored only when the XML file exists; a null result falls back to an
        // empty map so merging can proceed.
        if (new File(wm.path_arch).exists()) {
            wm.resultados = (TreeMap<String, RegistroEntrDto>) UtilidadesXML.XMLToBean(wm.path_arch);
            if (wm.resultados == null) {
                wm.resultados = new TreeMap<String, RegistroEntrDto>();
            }
        }
        // The engine reads its own properties file and connects under a fixed name before the loop
        // starts; stopInstance later relies on this connection.
        SRCGoogleEngine ge = new SRCGoogleEngine();
        ge.init("config.properties");
        ge.conectarGoogle(
                "PROPECU2"
        );
        do {
            correos = null;
            try {
                ge.initCapacidad();
                // On the first pass only, every restored record is printed before any new mail is
                // fetched.
                if (prim) {
                    Iterator<RegistroEntrDto> it = wm.resultados.values().iterator();
                    while (it.hasNext()) {
                        RegistroEntrDto res = it.next();
                        System.out.println(res);
                        if (res.getEstado().
                                equals(
                                        "TERMINADO_ENT")) {
                        } else if (res.getEstado().equals("ERROR")) {
                        }
                    }
                    prim = false;
                }

                correos = wm.getCorreos(prim);
            } catch (Exception ex) {
                Logger.getLogger(WatchZalreRex.class.getName()).log(Level.SEVERE, null, ex);
            }
            // When fetching failed, merging is skipped but the map is still saved and the report
            // rewritten below.
            if (correos != null) {
                System.out.println(" TOTAL: " + correos.size() + " NUEVOS ");
                for (int i = 0; i < correos.size(); i++) {
                    RegistroEntrDto res = wm.addRegistroCorreo(correos.get(i));
                    // Runs for every mail that reports an ending state, so a repeated ERROR or
                    // TERMINADO_ENT mail stops the same NH again.
                    if (res != null && (res.getEstado().
                            equals(
                                    "TERMINADO_ENT") || res.getEstado().equals("ERROR"))) {
                        ge.stopInstance(res.getNh());
                    }
                }

            }
            try {
                // An exception in saving or reporting also skips the sleep, so the next pass
                // starts at once. 900000 ms is 15 minutes.
                UtilidadesXML.beanToXML(wm.resultados, wm.getPath_arch());
                wm.generateCSVReport();
                Thread.sleep(900000); // 15 mins
            } catch (Exception ex) {
                Logger.getLogger(WatchZalreRex.class.getName()).log(Level.SEVERE, null, ex);
            }
        } while (true);

    }

    /**
     * Writes the detailed report to the same CSV path. Data rows fill the first sixteen of the
     * twenty header columns; the last four get no values.
     */
    public void generateCSVReport() {
        try {

            csv = new ArrayList<String>();
            Iterator<RegistroEntrDto> it = resultados.values().iterator();
            csv.add(
                    "HOST;OBJ;ESTADO;FECHAINI;FECHA_FIN;DUR(H);ETAPA;DUR UE;MSG;PID;ERROR;N Obj;Ancho;Alto;Negs;En carpeta;#ERR;T de REVP;COST I H;COST Aprx Obj"
            );
            while (it.hasNext()) {
                RegistroEntrDto res = it.next();
                StringWriter st = new StringWriter();
                st.append(
                        res.getNh() + ";");
                st.append(
                        res.getIdObj() + ";");
                st.append(
                        res.getEstado() + ";");
                // Start falls back from the training start to the general date, then to the
                // last-event time.
                String fechaini = res.getFecha_ini();
                if (res.getFecha_ini() == null || res.
                        getFecha_ini().
                        equals(
                                "")) {
                    fechaini = res.getFecha();
                }
                if (fechaini == null) {
                    fechaini = UtilidadesFecha.dateToString(res.getFechaUltEvn(), "dd/MM/yyyy HH:mm");
                }
                st.append(
                        fechaini + ";");
                String fechafin = res.getFecha_fin();
                // The training end is used only for TERMINADO_ENT records with a non-empty end;
                // every other record is timed up to its last event.
                if (!res.
                        getEstado().
                        equals(
                                "TERMINADO_ENT") || res.getFecha_fin() == null || res.getFecha_fin().equals("")) {
                    fechafin = UtilidadesFecha.dateToString(res.getFechaUltEvn(), "dd/MM/yyyy HH:mm");
                }
                st.append(
                        fechafin + ";");
                // Both ends must parse as "dd/MM/yyyy HH:mm". Example: 10:00 to 11:30 gives
                // 5400000 ms, 1.5 hours, written as "1,5".
                long timeInMs = UtilidadesFecha.convertirFecha(fechafin,
                        "dd/MM/yyyy HH:mm").getTime() - UtilidadesFecha.convertirFecha(fechaini,
                                "dd/MM/yyyy HH:mm").getTime();
                st.append(
                        String.valueOf(timeInMs / 1000.0 / 60.0 / 60.0).
                        replace(
                                ".", ",") + ";");
                String[] etapas = new String[2];
                Date[] fechas = new Date[2];
                int contEt = 0;
                double tUltEtapa = 0;
                // Walks stages from newest back to index 0 and takes the two latest
                // "===== TRAINING " lines to time the last stage.
                for (int k = res.getEtapas().size() - 1; k >= 0; k--) {
                    int ind = res.getEtapas().get(
                            k
                    ).indexOf(
                            "===== TRAINING "
                    );
                    if (ind != -1) {
                        int indEtapa = res.getEtapas().get(k).indexOf("-");
                        String etapa = res.getEtapas().get(k).substring(15, indEtapa);
                        etapas[contEt] = etapa;
                        if (res.getEtapas().get(k).contains("FECHA:")) {
                            fechas[contEt] = UtilidadesFecha.convertirFecha(
                                    res.getEtapas().
                                            get(
                                                    k
                                            ).
                                            substring(res.getEtapas().get(k).indexOf(":") + 1), "dd/MM/yyyy HH:mm");
                        }

                        contEt++;
                    }
                    if (contEt > 1) {
                        if (fechas[0] != null && fechas[
                                1] != null) {
                            // Newest minus previous stage start. Example: 12:00 and 10:30 give
                            // 5400000 ms, written below as "1,5".
                            tUltEtapa
                                    = fechas[0].getTime() - fechas[1].getTime();
                        }
                        break;
                    }
                }
                st.append(
                        etapas[0] + ";");
                // Overwrites the record's own folder name, so the XML saved on the next pass keeps
                // it. Example: object "7", 64 by 32 gives "train7_64x32_6000".
                res.setDirTraining("train" + res.getIdObj() + "_" + res.getAncho() + "x" + res.getAlto() + "_6000");
                st.append(
                        String.valueOf(tUltEtapa / 1000.0 / 60.0 / 60.0).
                        replace(
                                ".", ",") + ";" + res.getMsg() + ";" + res.getPid() + ";" + res.getErrores() + ";"
                        + res.getNumObj() + ";" + res.getAncho() + ";" + res.getAlto() + ";"
                        + "6000;" + res.
                        getDirTraining().
                        substring(
                                res.getDirTraining().lastIndexOf("/") + 1));

                csv.add(st.toString());
            }
            Files.write(pcsv, csv);

        } catch (Exception ex) {
            Logger.getLogger(WatchZalreRex.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
