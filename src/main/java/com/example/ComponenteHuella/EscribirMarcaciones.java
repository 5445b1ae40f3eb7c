package com.example.ComponenteHuella;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends one line to Marcaciones.txt at the root of external storage, the same file that
 * Escribir.Marcaciones writes. It returns "" on success or the exception message on failure.
 */
public class EscribirMarcaciones {

    public static String Log(String texto) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePathString = path+"/Marcaciones.txt";
        File f = new File(filePathString);
        // An empty file is created first with a UTF-8 PrintWriter. The append that follows uses
        // FileWriter, which writes in the platform default charset.
        if (!f.exists()) {
            try {
                PrintWriter writer = new PrintWriter(filePathString,"UTF-8");
                writer.close();
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }
        if (f.exists() && !f.isDirectory()) {
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePathString, true)));
                out.println(texto);
                out.close();
            } catch (IOException e) {
                return e.getMessage();
            }
        }
        return "";
    }
}
