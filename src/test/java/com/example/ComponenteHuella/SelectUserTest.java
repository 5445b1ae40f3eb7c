/*
 * Robolectric tests of SelectUser, which lists users saved by DbRecord in MainActivity.m_DbDir.
 * Before each test, carpetaDeHuellas points that static field at a fresh folder in external
 * storage, and guardar writes records into it. The tests check the number of rows shown, the
 * refusal to accept with no selection, the chosen user returned as the result, and the disabled OK
 * button when there are no records.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectUserTest {

	@Before
	public void carpetaDeHuellas() {
		File carpeta = new File(Environment.getExternalStorageDirectory(), "Android/FtrSdkDb");
		carpeta.mkdirs();
		// m_DbDir is a static field, so it is reset before each test to the folder that guardar
		// writes into and that SelectUser reads.
		MainActivity.m_DbDir = carpeta.getAbsolutePath();
	}

	private void guardar(String archivo, String usuario) throws Exception {
		DbRecord registro = new DbRecord();
		registro.setUserName(usuario);
		registro.setTemplate(usuario.getBytes());
		// For 0911_0 the file name differs from the stored user name, so the returned "0911" must
		// come from the record's user name, not from its file name.
		registro.Save(MainActivity.m_DbDir + File.separator + archivo);
	}

	@Test
	public void devuelveElUsuarioElegido() throws Exception {
		guardar("0102030405", "0102030405");
		guardar("0911_0", "0911");
		SelectUser seleccion = Robolectric.buildActivity(SelectUser.class).setup().get();
		ListView lista = seleccion.findViewById(R.id.listUsers);
		assertEquals(2, lista.getAdapter().getCount());

		seleccion.findViewById(R.id.buttonSelectOK).performClick();
		assertEquals("Please select one user!", ShadowToast.getTextOfLatestToast());

		shadowOf(lista).performItemClick(1);
		seleccion.findViewById(R.id.buttonSelectOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(seleccion).getResultCode());
		assertEquals("0911", shadowOf(seleccion).getResultIntent().getStringExtra(SelectUser.RET_SELECTED_USER));
	}

	@Test
	public void sinUsuariosNoPermiteAceptar() {
		SelectUser seleccion = Robolectric.buildActivity(SelectUser.class).setup().get();
		assertEquals("Users not found. Please, run enrollment process first.", ShadowToast.getTextOfLatestToast());
		assertFalse(seleccion.findViewById(R.id.buttonSelectOK).isEnabled());
	}
}
