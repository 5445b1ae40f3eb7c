// Stand-in for the fingerprint and attendance web services (.asmx methods) that the app calls with Volley.
package servicios;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Listens on 127.0.0.1 and answers by the method name at the end of the path, whatever comes before it,
 * with its JSON wrapped in an XML string element, as such services answer. Its folder holds:
 * <pre>
 *   &lt;pin&gt;/huellas/*     finger images seeded by hand: their templates are their SHA-256 digests, as the reader makes them
 *   &lt;pin&gt;/plantillas/*  templates enrolled through AfiliarHuella*
 *   &lt;pin&gt;/nombres.txt, &lt;pin&gt;/foto.jpg   the enrolled person's name and photo
 *   excencionados.txt      the exempted ids, one a line
 *   marcaciones.txt        the attendance marks received
 * </pre>
 * Start: java servicios.ServicioHuella PUERTO CARPETA (port 0 takes a free one).
 */
public class ServicioHuella {

	private static final String SEPARADOR = "@DPV@";

	private final File carpeta;
	private final HttpServer servidor;
	private final AtomicLong transacciones = new AtomicLong(System.currentTimeMillis());

	public ServicioHuella(int puerto, File carpeta) throws IOException {
		this.carpeta = carpeta;
		carpeta.mkdirs();
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", this::Atender);
		servidor.start();
	}

	public static void main(String[] args) throws IOException {
		ServicioHuella servicio = new ServicioHuella(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Servicio de huellas en " + servicio.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	public void detener() {
		servidor.stop(0);
	}

	private void Atender(HttpExchange intercambio) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		Map<String, String> p = Parametros(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String json;
		switch (ruta.substring(ruta.lastIndexOf('/') + 1)) {
		case "IdentificarHuellaPINJSON":
		case "IdentificarHuellaPINBKJSON":
			json = Identificar(p.get("pin"), Decodificar(p.get("huella")));
			break;
		case "AfiliarHuellaJSON":
		case "AfiliarHuellaBKJSON":
			json = Afiliar(p);
			break;
		case "RealizaMarcacionJSON":
		case "RealizaMarcacionBKJSON":
			json = Marcar(p);
			break;
		case "RecuperaExcencionadosJSON":
			json = Excencionados();
			break;
		case "RecuperaHxMarcBKJSON":
			json = Recuperar();
			break;
		default:
			intercambio.sendResponseHeaders(404, -1);
			intercambio.close();
			return;
		}
		byte[] cuerpo = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + json
				+ "</string>").getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		intercambio.sendResponseHeaders(200, cuerpo.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}

	private String Identificar(String pin, byte[] huella) throws IOException {
		List<byte[]> plantillas = Plantillas(pin);
		if (plantillas.isEmpty())
			return Json("Respuesta", 1, "Mensaje", "Persona no enrolada: " + pin, "TransaccionId", "");
		for (byte[] plantilla : plantillas) {
			// In this stub a fingerprint matches only when its template bytes equal a stored
			// template exactly, unlike real fingerprint matching, which compares two captures of a
			// finger by similarity because they never come out byte for byte the same.
			if (Arrays.equals(plantilla, huella))
				return Json("Respuesta", 0, "Mensaje", Unir(plantillas), "TransaccionId", NuevaTransaccion());
		}
		return Json("Respuesta", 2, "Mensaje", "La huella no corresponde a " + pin, "TransaccionId", "");
	}

	/** Enrols the template for pin, unless it is already another person's. */
	private String Afiliar(Map<String, String> p) throws IOException {
		String pin = p.get("pin");
		byte[] huella = Decodificar(p.get("huella"));
		String[] personas = carpeta.list();
		Arrays.sort(personas);
		for (String otro : personas) {
			if (!otro.equals(pin) && Plantillas(otro).stream().anyMatch(t -> Arrays.equals(t, huella)))
				return Json("Respuesta", 3, "Mensaje", "La huella ya esta enrolada para " + otro, "TransaccionId", "");
		}
		File persona = new File(carpeta, pin);
		File plantillas = new File(persona, "plantillas");
		plantillas.mkdirs();
		Files.write(new File(plantillas, plantillas.list().length + ".plantilla").toPath(), huella);
		Files.write(new File(persona, "nombres.txt").toPath(), p.getOrDefault("nombres", "").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(persona, "foto.jpg").toPath(), Decodificar(p.get("foto")));
		return Json("Respuesta", 0, "Mensaje", "Enrolamiento exitoso", "TransaccionId", NuevaTransaccion(),
				"Nombres", p.getOrDefault("nombres", ""), "Identificacion", pin);
	}

	private String Marcar(Map<String, String> p) throws IOException {
		String marca = String.join(" | ", p.get("id_emp"), p.get("empresa"), p.get("idDev"), p.get("fechaHora"),
				p.get("transaccionId"), p.get("lugar")) + "\n";
		Files.write(new File(carpeta, "marcaciones.txt").toPath(), marca.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return Json("Respuesta", 0, "Mensaje", "Marcacion registrada");
	}

	private String Excencionados() throws IOException {
		File archivo = new File(carpeta, "excencionados.txt");
		List<String> ids = new ArrayList<>();
		if (archivo.isFile()) {
			for (String linea : Files.readAllLines(archivo.toPath()))
				if (!linea.isBlank())
					ids.add(linea.trim());
		}
		if (ids.isEmpty())
			return Json("Respuesta", 1, "Mensaje", "No hay excencionados");
		return Json("Respuesta", 0, "Mensaje", String.join(";", ids));
	}

	/** One object per enrolled person, with all of its templates. */
	private String Recuperar() throws IOException {
		List<String> objetos = new ArrayList<>();
		String[] personas = carpeta.list();
		Arrays.sort(personas);
		for (String pin : personas) {
			List<byte[]> plantillas = Plantillas(pin);
			if (!plantillas.isEmpty())
				objetos.add(Json("Respuesta", "0", "Patrones", Unir(plantillas), "Identificacion", pin));
		}
		return "[" + String.join(",", objetos) + "]";
	}

	private List<byte[]> Plantillas(String pin) throws IOException {
		List<byte[]> plantillas = new ArrayList<>();
		if (pin == null || pin.isEmpty())
			return plantillas;
		File persona = new File(carpeta, pin);
		for (File imagen : Archivos(new File(persona, "huellas")))
			plantillas.add(Digerir(Files.readAllBytes(imagen.toPath())));
		for (File plantilla : Archivos(new File(persona, "plantillas")))
			plantillas.add(Files.readAllBytes(plantilla.toPath()));
		return plantillas;
	}

	private static File[] Archivos(File dir) {
		File[] archivos = dir.listFiles(File::isFile);
		if (archivos == null)
			return new File[0];
		Arrays.sort(archivos);
		return archivos;
	}

	private static byte[] Digerir(byte[] imagen) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(imagen);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String NuevaTransaccion() {
		return String.valueOf(transacciones.incrementAndGet());
	}

	private static String Unir(List<byte[]> plantillas) {
		List<String> textos = new ArrayList<>();
		for (byte[] plantilla : plantillas)
			textos.add(Base64.getEncoder().encodeToString(plantilla));
		return String.join(SEPARADOR, textos);
	}

	private static byte[] Decodificar(String base64) {
		return base64 == null ? new byte[0] : Base64.getMimeDecoder().decode(base64);
	}

	private static Map<String, String> Parametros(String cuerpo) {
		Map<String, String> p = new HashMap<>();
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0)
				p.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	/** A flat JSON object from name and value pairs: numbers as they are, the rest as strings. */
	private static String Json(Object... pares) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < pares.length; i += 2) {
			json.append(i == 0 ? "" : ",").append('"').append(pares[i]).append("\":");
			if (pares[i + 1] instanceof Number) {
				json.append(pares[i + 1]);
			} else {
				json.append('"');
				for (char c : String.valueOf(pares[i + 1]).toCharArray()) {
					if (c == '"' || c == '\\')
						json.append('\\').append(c);
					else if (c < ' ')
						json.append(String.format("\\u%04x", (int) c));
					else
						json.append(c);
				}
				json.append('"');
			}
		}
		return json.append('}').toString();
	}
}
