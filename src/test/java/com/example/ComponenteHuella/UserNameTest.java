/*
 * Robolectric test of UserName: OK finishes with RESULT_OK and the typed name under RET_USER_NAME,
 * while Cancel gives RESULT_CANCELED and no result intent even when text was typed.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserNameTest {

	@Test
	public void aceptarDevuelveElNombreYCancelarNada() {
		UserName nombre = Robolectric.buildActivity(UserName.class).setup().get();
		((EditText) nombre.findViewById(R.id.editUsername)).setText("Ana Perez");
		nombre.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(nombre).getResultCode());
		assertEquals("Ana Perez", shadowOf(nombre).getResultIntent().getStringExtra(UserName.RET_USER_NAME));

		// A second instance is built because the first has already set its result; typing the same
		// name shows that Cancel discards it.
		UserName cancelado = Robolectric.buildActivity(UserName.class).setup().get();
		((EditText) cancelado.findViewById(R.id.editUsername)).setText("Ana Perez");
		cancelado.findViewById(R.id.buttonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelado).getResultCode());
		assertNull(shadowOf(cancelado).getResultIntent());
	}
}
