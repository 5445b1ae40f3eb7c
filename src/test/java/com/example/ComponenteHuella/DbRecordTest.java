/*
 * Saves records under the ids 12, 12_0, 12_1, 123, 12_x and 9_0, plus a one-byte 12_2 that cannot
 * be read. ReadRecordsBK for 12 must return only 12, 12_0 and 12_1, in that order, and ReadRecords
 * the six readable records.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbRecordTest {

	@Test
	public void leeLoGuardadoYListaLosRegistrosDeUnaPersona() throws Exception {
		File carpeta = Files.createTempDirectory("FtrSdkDb").toFile();
		for (String archivo : new String[] { "12", "12_0", "12_1", "123", "12_x", "9_0" }) {
			DbRecord registro = new DbRecord();
			registro.setUserName(archivo.startsWith("9") ? "9" : archivo);
			registro.setTemplate(archivo.getBytes());
			registro.Save(carpeta + File.separator + archivo);
		}
		// One byte is too short for the two-byte length that readUTF expects, so this file is
		// skipped.
		Files.write(new File(carpeta, "12_2").toPath(), new byte[] { 7 });

		DbRecord leido = new DbRecord(carpeta + File.separator + "12_1");
		assertEquals("12_1", leido.getUserName());
		assertArrayEquals("12_1".getBytes(), leido.getTemplate());

		Vector<DbRecord> persona = DbRecord.ReadRecordsBK(carpeta.getPath(), "12");
		assertEquals(3, persona.size());
		assertEquals("12", persona.get(0).getUserName());
		assertEquals("12_0", persona.get(1).getUserName());
		assertEquals(6, DbRecord.ReadRecords(carpeta.getPath()).size());
	}
}
