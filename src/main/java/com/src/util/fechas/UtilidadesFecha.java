package com.src.util.fechas;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dates to text and back, in a SimpleDateFormat pattern.
 */
public class UtilidadesFecha {

    /**
     * A null date gives null.
     */
    public static String convertirFecha(Date fecha, String patron) {
        return dateToString(fecha, patron);
    }

    public static String dateToString(Date fecha, String patron) {
        if (fecha == null) {
            return null;
        }
        return new SimpleDateFormat(patron).format(fecha);
    }

    // Gives null when the text doesn't match the pattern
    public static Date convertirFecha(String fecha, String patron) {
        try {
            // Text after the pattern is ignored. Lenient parsing rolls out-of-range fields over,
            // so 32/01 becomes 01/02.
            return new SimpleDateFormat(patron).parse(fecha);
        } catch (ParseException ex) {
            Logger.getLogger(UtilidadesFecha.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
