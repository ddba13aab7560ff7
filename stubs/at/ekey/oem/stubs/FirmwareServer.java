/*
 * Stand-in for the firmware web service (a server that can't be had), used by the start runner
 * and the tests: an HTTP server on 127.0.0.1 that serves FirmwareCheck/{serial}/{version} and
 * FirmwareRetrieve/{serial}/{version} under the service's root, from the firmware images it has
 * been given. The app reaches it through the setting at.ekey.oem.firmwareUrl = url().
 */
package at.ekey.oem.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirmwareServer
{
	public static final String ROOT = "/BluetoothAppFirmwareUpdate/BluetoothAppFirmwareUpdate.svc";

	private static class Image
	{
		final String serial;
		final int version;
		final String changeLog;
		final byte[] firmware;

		Image(String serial, int version, String changeLog, byte[] firmware)
		{
			this.serial = serial;
			this.version = version;
			this.changeLog = changeLog;
			this.firmware = firmware;
		}
	}

	private final List<Image> images = new ArrayList<Image>();
	private final ObjectMapper json = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private volatile int failure;

	/** A server on a free port of 127.0.0.1; start() opens it. */
	public FirmwareServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext(ROOT + "/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					answer(exchange);
				}
				finally
				{
					exchange.close();
				}
			}
		});
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The service's root, e.g. http://127.0.0.1:PORT/BluetoothAppFirmwareUpdate/BluetoothAppFirmwareUpdate.svc */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
	}

	/** Offers a firmware image for the device with this serial. */
	public synchronized void add(String serial, int version, String changeLog, byte[] firmware)
	{
		images.add(new Image(serial, version, changeLog, firmware));
	}

	/** Forgets the images it was given and serves normally again. */
	public synchronized void reset()
	{
		images.clear();
		failure = 0;
	}

	/** Every request is answered with this HTTP status from now on (e.g. 500); 0 serves again. */
	public void failWith(int httpStatus)
	{
		failure = httpStatus;
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		// {root}/FirmwareCheck/{serial}/{version} or {root}/FirmwareRetrieve/{serial}/{version}
		String[] parts = exchange.getRequestURI().getPath().substring(ROOT.length()).split("/");
		if (failure != 0)
		{
			send(exchange, failure, null);
		}
		else if (!exchange.getRequestMethod().equals("GET"))
		{
			send(exchange, 405, null);
		}
		else if (parts.length == 4 && parts[1].equals("FirmwareCheck"))
		{
			send(exchange, 200, check(parts[2], parts[3]));
		}
		else if (parts.length == 4 && parts[1].equals("FirmwareRetrieve"))
		{
			Map<String, Object> update = retrieve(parts[2], parts[3]);
			send(exchange, update != null ? 200 : 404, update);
		}
		else
		{
			send(exchange, 404, null);
		}
	}

	/**
	 * Whether there is a newer firmware than the device's version. Result 0 when the service holds
	 * firmware for the serial, 1 when it holds none (the app then goes on to check the scanner,
	 * which an HTTP error would skip).
	 */
	private synchronized Map<String, Object> check(String serial, String version)
	{
		Image newest = newest(serial);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("Result", newest != null ? 0 : 1);
		info.put("Update", newest != null && newest.version > number(version) ? 1 : 0);
		info.put("Serial", serial);
		info.put("Version", newest != null ? String.valueOf(newest.version) : version);
		info.put("ChangeLog", newest != null ? newest.changeLog : "");
		return info;
	}

	/**
	 * The image of this version, Base64, with its FirmwareHash: 64 bytes whose even bytes 0..38
	 * are the SHA-1 of the firmware followed by the 20 fill bytes at the odd places 1..39.
	 */
	private synchronized Map<String, Object> retrieve(String serial, String version)
	{
		Image image = null;
		for (Image held : images)
		{
			if (held.serial.equals(serial) && held.version == number(version))
			{
				image = held;
			}
		}
		if (image == null)
		{
			return null;
		}
		byte[] fill = new byte[20];
		random.nextBytes(fill);
		byte[] hash;
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(image.firmware);
			hash = sha1.digest(fill);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		byte[] firmwareHash = new byte[64];
		for (int i = 0; i < 20; i++)
		{
			firmwareHash[2 * i] = hash[i];
			firmwareHash[2 * i + 1] = fill[i];
		}
		Map<String, Object> update = new LinkedHashMap<String, Object>();
		update.put("Serial", image.serial);
		update.put("Version", image.version);
		update.put("Result", 0);
		update.put("Firmware", Base64.getEncoder().encodeToString(image.firmware));
		update.put("FirmwareHash", Base64.getEncoder().encodeToString(firmwareHash));
		return update;
	}

	private Image newest(String serial)
	{
		Image newest = null;
		for (Image image : images)
		{
			if (image.serial.equals(serial) && (newest == null || image.version > newest.version))
			{
				newest = image;
			}
		}
		return newest;
	}

	/** A version as the app sends it (a number); anything else counts as older than all. */
	private static long number(String version)
	{
		try
		{
			return Long.parseLong(version);
		}
		catch (NumberFormatException e)
		{
			return Long.MIN_VALUE;
		}
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException
	{
		byte[] bytes = body != null ? json.writeValueAsBytes(body) : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		if (bytes.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
