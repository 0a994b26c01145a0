package com.src.util.xml;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Saves a bean, or a collection of beans, as XML and reads it back.
 */
public class UtilidadesXML {

    public static void beanToXML(Object bean, String path) {
        // Failures are only logged, so the caller can't tell whether the file was written.
        try (XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(path)))) {
            enc.writeObject(bean);
        } catch (Exception ex) {
            Logger.getLogger(UtilidadesXML.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Gives null when the file can't be read
    public static Object XMLToBean(String path) {
        // Every Exception is caught, so a missing file or text that isn't XMLEncoder output gives
        // null; the first test relies on this.
        try (XMLDecoder dec = new XMLDecoder(new BufferedInputStream(new FileInputStream(path)))) {
            return dec.readObject();
        } catch (Exception ex) {
            Logger.getLogger(UtilidadesXML.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
