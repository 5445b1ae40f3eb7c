/*
 * Checks, with Robolectric's paused main looper, that AsyncTaskBT cancels a task still pending
 * when its timeout elapses but leaves a finished task alone. It also checks that CheckAsyncTask
 * does the same for a task with other parameter types.
 */
package Utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskBTTest {

	private static class Tarea extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return "hecho";
		}
	}

	private static class TareaConTexto extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return params[0];
		}
	}

	/**
	 * Advances the main looper's clock, running whatever becomes due.
	 */
	private static void pasar(int milisegundos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milisegundos));
	}

	@Test
	public void cancelaLaTareaPendienteAlVencerYNoLaTerminada() throws Exception {
		Tarea pendiente = new Tarea();
		new AsyncTaskBT(pendiente, 1000).run();
		// 999 ms is one short of the 1000 ms timeout, so the task must still be uncancelled.
		pasar(999);
		assertFalse(pendiente.isCancelled());
		pasar(1);
		assertTrue(pendiente.isCancelled());

		Tarea terminada = new Tarea();
		// get waits for the background work. idle then runs the task's completion on the main
		// looper, so the task is finished before the timer starts.
		terminada.execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		new AsyncTaskBT(terminada, 1000).run();
		pasar(1000);
		assertFalse(terminada.isCancelled());

		TareaConTexto pendienteConTexto = new TareaConTexto();
		new CheckAsyncTask(pendienteConTexto, 500).run();
		pasar(500);
		assertTrue(pendienteConTexto.isCancelled());
	}
}
