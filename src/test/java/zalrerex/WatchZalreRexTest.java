/*
 * JUnit 5 tests of WatchZalreRex against an in-process GreenMail IMAP server and a temporary
 * directory. One test runs main twice end to end. The others call addRegistroCorreo,
 * generateCSVReport and guardarCSV on an instance set up from a properties file written for that
 * test. Mails built by correo all carry the sent date 10/05/2026 11:00, which is why that time
 * shows up in the expected report and CSV lines.
 */
package zalrerex;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.src.util.email.EmailDto;
import com.src.util.fechas.UtilidadesFecha;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WatchZalreRexTest {

    /**
     * A dynamic port avoids clashes; escribirConf reads the port actually bound.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.IMAP.dynamicPort());

    @TempDir
    Path dir;

    // Start, restore, poll, update, stop host, save and report, as main runs them
    @Test
    void mainLeeLosCorreosNuevosYDetieneElHostTerminado() throws Exception {
        // Login and password match casilla and pass in the file escribirConf writes.
        GreenMailUser usuario = greenMail.setUser("zalrerex", "zalrerex");
        MailFolder carpeta = greenMail.getManagers().getImapHostManager().createMailbox(usuario, "OPCVT");
        poner(carpeta, "OPCVT:host1-obj7:TRAINING:COMENZO", "NH:host1\nOBJ:obj7");
        poner(carpeta, "OPCVT:host1-obj7:TRAINING:TERMINADO_ENT",
                "FECHA_INI_ENT:10/05/2026 09:00\nFECHA_FIN_ENT:10/05/2026 10:30");
        // Three mails but two keys (host1-obj7 and host2-obj8), hence two new records; only host1
        // is expected to be stopped.
        poner(carpeta, "OPCVT:host2-obj8:OTRO:TERMINADO_ENT", "NH:host2");
        Path xml = dir.resolve("registros.xml");
        Path csv = dir.resolve("registros.csv");
        // An unreadable save starts with no records
        Files.writeString(xml, "no es xml");
        String rp = escribirConf(greenMail.getImap().getPort());

        // Waits for the CSV file so the first pass has finished writing it.
        String salida = ejecutarMain(rp, () -> Files.exists(csv));
        assertTrue(salida.contains(" TOTAL: 2 NUEVOS "), salida);
        assertTrue(salida.contains("stop instance host1 of project PROPECU2"), salida);
        assertEquals("host1;obj7;TERMINADO_ENT;10/05/2026 09:00;10/05/2026 10:30;1,5;null;0,0;null;null;0;0;0;0;6000;"
                + "trainobj7_0x0_6000", Files.readAllLines(csv).get(1));

        // The first run marked the mails seen, so nothing is new, yet the host1 record printed
        // first shows the records were restored from the XML the first run saved.
        salida = ejecutarMain(rp, () -> true);
        assertTrue(salida.startsWith("host1;obj7;TERMINADO_ENT;10/05/2026 09:00;10/05/2026 10:30;"), salida);
        assertTrue(salida.contains(" TOTAL: 0 NUEVOS "), salida);
    }

    @Test
    void correosActualizanElRegistroDeSuClave() throws Exception {
        WatchZalreRex wm = nuevo();
        // A subject with only three colon-separated parts and, below, a null body are both
        // rejected with null and store nothing.
        assertNull(wm.addRegistroCorreo(correo("OPCVT:host1-obj7:TRAINING", "NH:host1")));
        assertNull(wm.addRegistroCorreo(correo("OPCVT:host1-obj7:TRAINING:COMENZO", null)));
        assertTrue(wm.resultados.isEmpty());

        wm.addRegistroCorreo(correo("OPCVT:host1-obj7:TRAINING:COMENZO", "NH:host1\r\nETAPA:a\r\nETAPA:b"));
        // The fifth subject segment becomes the PID, and this mail's stages replace the earlier a
        // and b rather than adding to them.
        RegistroEntrDto res = wm.addRegistroCorreo(correo("OPCVT:host1-obj7:TRAINING:COMENZOENTRENAMIENTO:PID:4321",
                "ETAPA:c"));
        assertEquals("host1", res.getNh());
        assertEquals("4321", res.getPid());
        assertEquals(List.of("c"), res.getEtapas());

        res = wm.addRegistroCorreo(correo("OPCVT:host1-obj7:TRAINING:RARO", "OPT:x"));
        assertEquals("RARO", res.getEstado());
        assertEquals("ERROR OPCION NO IDENTIFICADA:OPCVT:host1-obj7:TRAINING:RARO", res.getMsg());
        assertEquals("ERROR:OPCVT:host1-obj7:TRAINING:RARO", res.getErrores());
        // Still one record, since every mail here shares the host1-obj7 key.
        assertEquals(1, wm.resultados.size());

        // A key with no value, with or without its colon, empties its field
        res = wm.addRegistroCorreo(correo("OPCVT:host1-obj7:TRAINING:ERROR", "NH:\nOBJ\nERROR"));
        assertEquals(List.of("", "", "ERROR"), List.of(res.getNh(), res.getIdObj(), res.getErrores()));
    }

    // Report: an unfinished run lasts from FECHA to its last mail; the last stage is timed from the
    // stage before it
    @Test
    void informeMideLaEntradaYSuUltimaEtapa() throws Exception {
        WatchZalreRex wm = nuevo();
        // Mail a starts at FECHA 09:00 and its last mail is at 11:00, giving 2,0 hours; its last
        // stage (index 1) at 09:40 is timed from 09:10, giving 0,5.
        wm.addRegistroCorreo(correo("OPCVT:a:TRAINING:ETAPA", "FECHA:10/05/2026 09:00\n"
                + "ETAPA:===== TRAINING 0-stage =====FECHA:10/05/2026 09:10\n"
                + "ETAPA:===== TRAINING 1-stage =====FECHA:10/05/2026 09:40"));
        wm.addRegistroCorreo(correo("OPCVT:b:TRAINING:ETAPA", "ETAPA:===== TRAINING 0-stage =====FECHA:10/05/2026 09:10"));
        wm.generateCSVReport();
        List<String> csv = Files.readAllLines(dir.resolve("registros.csv"));
        assertEquals(List.of("10/05/2026 09:00", "10/05/2026 11:00", "2,0", "1", "0,5"), campos(csv.get(1), 3, 8));
        // Mail b has no FECHA, so start and end are both 11:00; its only stage has no stage before
        // it, giving 0,0.
        assertEquals(List.of("10/05/2026 11:00", "10/05/2026 11:00", "0,0", "0", "0,0"), campos(csv.get(2), 3, 8));
    }

    @Test
    void guardarCSVEscribeUnaLineaPorRegistro() throws Exception {
        WatchZalreRex wm = nuevo();
        wm.addRegistroCorreo(correo("OPCVT:host1-obj7:TRAINING:COMENZO", "NH:host1\nOBJ:obj7"));
        wm.guardarCSV();
        // The last column is the mail's sent date with seconds, unlike the minute-precision input.
        assertEquals(List.of("HOST;OBJ;ESTADO;FECHAINI;FECHA_FIN;ETAPA;ERROR;MSG;PID;FECHAULTEV",
                "host1;obj7;COMENZO;null;null;0;0;null;null;10/05/2026 11:00:00"),
                Files.readAllLines(dir.resolve("registros.csv")));
    }

    private String escribirConf(int puerto) throws Exception {
        Path rp = dir.resolve("confwact.properties");
        Files.writeString(rp, "host_smtp=localhost\nhost_pop=localhost\npuerto_smtp=25\npuerto_pop=" + puerto
                + "\ncasilla=zalrerex\npass=zalrerex\npath_arch=" + dir.resolve("registros.xml")
                + "\npath_arch_csv=" + dir.resolve("registros.csv") + "\n");
        return rp.toString();
    }

    private WatchZalreRex nuevo() throws Exception {
        WatchZalreRex wm = new WatchZalreRex();
        // Port 0 is enough since these tests feed mails directly and never read the server.
        wm.init(escribirConf(0));
        return wm;
    }

    private static EmailDto correo(String asunto, String cuerpo) {
        EmailDto em = new EmailDto();
        em.setSubject(asunto);
        em.setContenido(cuerpo);
        em.setFechaEnvio(UtilidadesFecha.convertirFecha("10/05/2026 11:00", "dd/MM/yyyy HH:mm"));
        return em;
    }

    private static void poner(MailFolder carpeta, String asunto, String cuerpo) throws Exception {
        MimeMessage m = new MimeMessage((Session) null);
        m.setSubject(asunto);
        m.setText(cuerpo);
        m.setSentDate(new Date());
        // Empty flags leave the mail unseen, so an unread-only subject search finds it.
        carpeta.appendMessage(m, new Flags(), new Date());
    }

    private static List<String> campos(String linea, int desde, int hasta) {
        // subList excludes hasta, so 3 to 8 yields the five fields from FECHAINI on.
        return Arrays.asList(linea.split(";")).subList(desde, hasta);
    }

    // Runs main in the background until its first pass has printed the TOTAL line and the
    // condition holds; main then sleeps until the tests end
    private static String ejecutarMain(String rp, BooleanSupplier listo) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // System.out is global, so output from any thread is captured until it is restored in the
        // finally block.
        System.setOut(new PrintStream(salida, true));
        try {
            Thread t = new Thread(() -> WatchZalreRex.main(new String[]{rp}));
            // Daemon, so the still-running main never keeps the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
            // Polls every 100 ms for at most 200 rounds, about 20 seconds, before giving up.
            for (int i = 0; i < 200 && !(salida.toString().contains(" TOTAL: ") && (listo.getAsBoolean())); i++) {
                Thread.sleep(100);
            }
            // Extra time for output printed after the TOTAL line.
            Thread.sleep(500);
            return salida.toString();
        } finally {
            System.setOut(out);
        }
    }
}
