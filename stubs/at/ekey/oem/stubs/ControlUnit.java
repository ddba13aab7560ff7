/*
 * Stand-in for the access-control unit (the fingerprint scanner with its control unit), used by the
 * start runner and the tests: a device, not a rebuild of one. Under Robolectric it shows itself to
 * the phone's Bluetooth (a named remote device, bonded or not, found by a discovery, bonding when
 * asked) and answers on the RFCOMM socket that the app opens: each request up to EOT, each answer
 * "<status><json>" + EOT, computed from the unit's own state (serial, codes, users, relays, access
 * rights, brightness, visibility, firmware received).
 *
 * Robolectric hands every app connection the one shared socket of ShadowBluetoothDevice, and a
 * closed socket can't connect again. So the unit works like a listening device: once the app has
 * taken the shared socket (connected or closed it), the unit keeps serving it while it is open and
 * puts a fresh socket in its place for the app's next connect.
 */
package at.ekey.oem.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import at.ekey.oem.data.enums.HWExceptionEnum;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlUnit
{
	/** The serial port profile, the service the app connects to. */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int EOT = 0x04;
	/** One byte a character, both ways, so firmware bytes pass unchanged. */
	private static final Charset WIRE = Charset.forName("ISO-8859-1");
	/** Firmware comes in chunks of this size; a shorter one (even an empty one) ends the image. */
	private static final int CHUNK = 1024;
	private static final Pattern CHUNK_LENGTH = Pattern.compile("[?&]Len=(\\d{1,6})(&|$)");
	/** A request that stops arriving halfway is dropped after this long. */
	private static final long READ_TIMEOUT = 10000;
	/** The admin relay: access rights to it are admin fingers. It is not one of the unit's relays. */
	private static final int ADMIN_RELAY = 14;
	/** Finger ids are 0..13; 13 is an RFID transponder rather than a finger. */
	private static final int RFID = 13;
	private static final int MAX_USERS = 99;
	private static final int MAX_ACCESS_RIGHTS = 200;
	private static final String ON = "1", OFF = "0";

	public static class User
	{
		public int id;
		public String name;
		/** 1 active, 0 inactive. */
		public int state = 1;

		User(int id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}

	public static class Relay
	{
		public int id;
		public String name;
		/** In half seconds. */
		public int switchTime;
		public boolean switchedOffAfterBoot;
		public boolean used = true;

		Relay(int id, String name, int switchTime)
		{
			this.id = id;
			this.name = name;
			this.switchTime = switchTime;
		}
	}

	public static class Access
	{
		public int userId;
		public int relayId;
		public int fingerId;

		Access(int userId, int relayId, int fingerId)
		{
			this.userId = userId;
			this.relayId = relayId;
			this.fingerId = fingerId;
		}
	}

	private final ObjectMapper json = new ObjectMapper();
	private final BluetoothDevice device;
	private final String serial;
	private final String factoryCode;

	// The unit's state; the serving thread and the test share it under this object's lock.
	private String deviceCode;
	private String userCode;
	private int company = 10;
	/** The hardware's features; positions 6 to 9 are worked out from the state when answering. */
	private String configuredHW = "110011000000";
	private String scannerVersion = "6150000";
	private String unitSerial = "70000000000001";
	private String unitVersion = "1000000";
	private int brightness = 2;
	private int bluetoothOn = 1;
	private final List<User> users = new ArrayList<User>();
	private final List<Relay> relays = new ArrayList<Relay>();
	private final List<Access> accessRights = new ArrayList<Access>();
	private final Map<Integer, byte[]> firmware = new HashMap<Integer, byte[]>();
	private ByteArrayOutputStream incoming;
	private int incomingType;
	private int incomingChunks;
	private final List<String> requests = new ArrayList<String>();
	private HWExceptionEnum nextScan;
	private HWExceptionEnum nextChunk;
	private HWExceptionEnum nextCodeChange;
	private HWExceptionEnum nextSettingsChange;

	private volatile boolean running;
	private Thread thread;

	/**
	 * A unit with the Bluetooth address mac, named by its serial, whose device (coupling) code is
	 * deviceCode, and already paired with the phone if bonded. Turns the phone's Bluetooth on.
	 */
	public ControlUnit(String mac, String serial, String deviceCode, boolean bonded)
	{
		this.serial = serial;
		this.factoryCode = deviceCode;
		this.deviceCode = deviceCode;
		relays.add(new Relay(0, "Relay 1", 6));
		relays.add(new Relay(1, "Relay 2", 6));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(serial);
		// the unit accepts pairing: createBond() succeeds (answerBonding announces it)
		shadowOf(device).setCreatedBond(true);
		if (bonded)
		{
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
			paired.add(device);
			shadowOf(adapter).setBondedDevices(paired);
		}
		json.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
	}

	public BluetoothDevice device()
	{
		return device;
	}

	/** Switches the unit on: from now on it takes connections and answers. */
	public synchronized void start()
	{
		if (running)
		{
			return;
		}
		// listening at once: the app's next connect gets a socket the unit serves
		final BluetoothSocket taken;
		try
		{
			taken = takeConnection();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		running = true;
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				serve(taken);
			}
		}, "ControlUnit " + serial);
		thread.setDaemon(true);
		thread.start();
	}

	/** Switches the unit off: open links drop, and the app's next connect fails. */
	public void stop()
	{
		Thread serving;
		synchronized (this)
		{
			running = false;
			serving = thread;
			thread = null;
		}
		if (serving != null)
		{
			try
			{
				serving.join(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	// ---- the phone's Bluetooth ------------------------------------------------------------------

	/**
	 * While the phone's adapter discovers, does what its radio would (Robolectric only flips a
	 * flag): broadcasts the discovery start, this unit as found (if it is on) and the end. Call it
	 * on the main thread, e.g. each time the host waits. Returns whether there was a discovery.
	 */
	public boolean answerDiscovery(Context context)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isDiscovering())
		{
			return false;
		}
		adapter.cancelDiscovery();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		if (running)
		{
			Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
			found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			found.putExtra(BluetoothDevice.EXTRA_NAME, serial);
			context.sendBroadcast(found);
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}

	/**
	 * Completes a pairing or unpairing that the app asked for (Robolectric's createBond() and
	 * removeBond() only set the device's bond state): puts the unit in or out of the phone's
	 * bonded devices and broadcasts the bond state change. Call it on the main thread. Returns
	 * whether the bond changed.
	 */
	public boolean answerBonding(Context context)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
		if (bonded == paired.contains(device))
		{
			return false;
		}
		Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		changed.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		changed.putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState());
		if (bonded)
		{
			paired.add(device);
			changed.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
		}
		else
		{
			paired.remove(device);
			changed.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED);
			// removeBond() cleared it; the unit still accepts pairing
			shadowOf(device).setCreatedBond(true);
		}
		shadowOf(adapter).setBondedDevices(paired);
		context.sendBroadcast(changed);
		return true;
	}

	// ---- setting the unit up, and looking at it --------------------------------------------------

	public synchronized void setCompany(int company)
	{
		this.company = company;
	}

	/** The hardware's feature flags, '0'/'1' by position (at least 12). */
	public synchronized void setConfiguredHW(String configuredHW)
	{
		if (configuredHW.length() < 12)
		{
			throw new IllegalArgumentException("configuredHW needs 12 flags: " + configuredHW);
		}
		this.configuredHW = configuredHW;
	}

	/** The firmware versions of the scanner and of the control unit, and the control unit's serial. */
	public synchronized void setVersions(String scannerVersion, String unitSerial, String unitVersion)
	{
		this.scannerVersion = scannerVersion;
		this.unitSerial = unitSerial;
		this.unitVersion = unitVersion;
	}

	/** Adds a user as the app's user creation does; returns its id. */
	public synchronized int addUser(String name)
	{
		User user = new User(freeUserId(), name);
		users.add(user);
		return user.id;
	}

	/** Takes a relay away, as when the unit's hardware loses one. */
	public synchronized void removeRelay(int id)
	{
		relays.remove(relay(id));
	}

	/** Adds an access right as a successful finger (or RFID) scan does. */
	public synchronized void addAccessRight(int userId, int relayId, int fingerId)
	{
		accessRights.add(new Access(userId, relayId, fingerId));
	}

	public synchronized List<User> users()
	{
		return new ArrayList<User>(users);
	}

	public synchronized List<Relay> relays()
	{
		return new ArrayList<Relay>(relays);
	}

	public synchronized List<Access> accessRights()
	{
		return new ArrayList<Access>(accessRights);
	}

	public synchronized String deviceCode()
	{
		return deviceCode;
	}

	/** The user code, or null while none is set. */
	public synchronized String userCode()
	{
		return userCode;
	}

	/** 0 off, 1 dimmed, 2 on. */
	public synchronized int brightness()
	{
		return brightness;
	}

	/** 1 Bluetooth always on, 0 not always active. */
	public synchronized int bluetoothOn()
	{
		return bluetoothOn;
	}

	/** The last complete firmware image received for this type (1 scanner, 2 control unit), or null. */
	public synchronized byte[] firmware(int type)
	{
		return firmware.get(type);
	}

	/** The requests received so far, oldest first: the first line of each. */
	public synchronized List<String> requests()
	{
		return new ArrayList<String>(requests);
	}

	// ---- behaviour a test can ask for -----------------------------------------------------------

	/** The next access-right creation ends with this instead of a recorded finger, e.g. ScanTimeout. */
	public synchronized void answerNextScan(HWExceptionEnum status)
	{
		nextScan = status;
	}

	/** The next firmware chunk is refused with this; the image being received is dropped. */
	public synchronized void refuseNextFirmwareChunk(HWExceptionEnum status)
	{
		nextChunk = status;
	}

	/** The next code change is refused with this. */
	public synchronized void refuseNextCodeChange(HWExceptionEnum status)
	{
		nextCodeChange = status;
	}

	/** The next change of brightness or Bluetooth visibility is refused with this. */
	public synchronized void refuseNextSettingsChange(HWExceptionEnum status)
	{
		nextSettingsChange = status;
	}

	// ---- the link ---------------------------------------------------------------------------------

	/** One RFCOMM connection of the app: the unit reads its requests and writes its answers. */
	private static class Link
	{
		final BluetoothSocket socket;
		final PipedInputStream requests;
		final PipedOutputStream answers;

		Link(BluetoothSocket socket)
		{
			this.socket = socket;
			this.requests = shadowOf(socket).getOutputStreamSink();
			this.answers = shadowOf(socket).getInputStreamFeeder();
		}

		boolean closed()
		{
			return state(socket).equals("CLOSED");
		}
	}

	/** INIT, CONNECTED or CLOSED (ShadowBluetoothSocket keeps it private). */
	private static String state(BluetoothSocket socket)
	{
		Object state = ReflectionHelpers.getField(shadowOf(socket), "state");
		return state.toString();
	}

	/**
	 * The unit's one thread, for as long as it is on: takes the app's connections, reads each
	 * request and writes its answer. Writing from this long-lived thread keeps the app's reads
	 * from failing with "Write end dead".
	 */
	private void serve(BluetoothSocket taken)
	{
		List<Link> links = new ArrayList<Link>();
		try
		{
			for (; running; taken = takeConnection())
			{
				if (taken != null && state(taken).equals("CONNECTED"))
				{
					links.add(new Link(taken));
				}
				boolean busy = false;
				for (Iterator<Link> it = links.iterator(); it.hasNext();)
				{
					Link link = it.next();
					try
					{
						if (link.closed())
						{
							link.answers.close();
							it.remove();
						}
						else if (link.requests.available() > 0)
						{
							busy = true;
							String answer = handle(read(link));
							link.answers.write(answer.getBytes(WIRE));
							link.answers.flush();
						}
					}
					catch (IOException e)
					{
						it.remove();
					}
				}
				if (!busy)
				{
					pause(2);
				}
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			// the unit goes off: its links read end of stream, and a connect fails
			for (Link link : links)
			{
				try
				{
					link.answers.close();
				}
				catch (IOException e)
				{
					// already gone
				}
			}
			try
			{
				BluetoothSocket waiting = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
				if (state(waiting).equals("INIT"))
				{
					waiting.close();
				}
			}
			catch (IOException e)
			{
				// already gone
			}
		}
	}

	/**
	 * Looks at the socket that the app's next connect gets. Once the app has connected or closed
	 * it, it is the app's: a fresh one takes its place, and the taken one is returned.
	 */
	private BluetoothSocket takeConnection() throws IOException
	{
		synchronized (ShadowBluetoothDevice.class)
		{
			BluetoothSocket shared = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			if (state(shared).equals("INIT"))
			{
				return null;
			}
			ShadowBluetoothDevice.reset();
			device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			return shared;
		}
	}

	/**
	 * Reads one request up to EOT. A firmware chunk's header line ends in "\n" and names the
	 * length of the raw bytes that follow (they may hold EOT). Returns the header as text and the
	 * raw bytes, if any.
	 */
	private Request read(Link link) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] data = null;
		for (int b = next(link); b != EOT; b = next(link))
		{
			if (b == '\n' && data == null)
			{
				Matcher length = CHUNK_LENGTH.matcher(new String(text.toByteArray(), WIRE));
				if (length.find())
				{
					data = new byte[Integer.parseInt(length.group(1))];
					for (int i = 0; i < data.length; i++)
					{
						data[i] = (byte) next(link);
					}
					continue;
				}
			}
			text.write(b);
		}
		return new Request(new String(text.toByteArray(), WIRE), data);
	}

	/** The next byte of a request, waiting for the app to write it. */
	private int next(Link link) throws IOException
	{
		long end = System.currentTimeMillis() + READ_TIMEOUT;
		while (link.requests.available() == 0)
		{
			if (!running || link.closed() || System.currentTimeMillis() > end)
			{
				throw new IOException("request broken off");
			}
			// a writer waiting for room in the full pipe is otherwise woken only once a second
			synchronized (link.requests)
			{
				link.requests.notifyAll();
			}
			pause(1);
		}
		return link.requests.read();
	}

	private static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	// ---- the requests ------------------------------------------------------------------------------

	/** ACTION/path?key=value&key=value{json}, plus a firmware chunk's bytes. */
	private static class Request
	{
		final String line;
		final String action;
		final String path;
		/** The path with its numbers as '#', e.g. POST/device/user/#/access. */
		final String route;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final String body;
		final byte[] data;

		Request(String line, byte[] data)
		{
			this.line = line;
			this.data = data;
			int slash = line.indexOf('/');
			action = slash >= 0 ? line.substring(0, slash) : line;
			String rest = slash >= 0 ? line.substring(slash + 1) : "";
			int brace = rest.indexOf('{');
			body = brace >= 0 ? rest.substring(brace) : "";
			String target = brace >= 0 ? rest.substring(0, brace) : rest;
			int question = target.indexOf('?');
			path = question >= 0 ? target.substring(0, question) : target;
			if (question >= 0)
			{
				for (String param : target.substring(question + 1).split("&"))
				{
					int equals = param.indexOf('=');
					if (equals > 0)
					{
						params.put(param.substring(0, equals), param.substring(equals + 1));
					}
				}
			}
			route = action + "/" + path.replaceAll("/\\d+", "/#");
		}

		/** The number in the path, e.g. the user of device/user/5/access. */
		int pathId()
		{
			Matcher number = Pattern.compile("/(\\d+)").matcher(path);
			return number.find() ? Integer.parseInt(number.group(1)) : -1;
		}

		int number(String key)
		{
			try
			{
				return Integer.parseInt(params.get(key));
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}
	}

	private synchronized String handle(Request request)
	{
		requests.add(request.line);
		try
		{
			if (request.route.equals("GET/device"))
			{
				return login(request);
			}
			Boolean admin = codeHolder(request);
			if (admin == null)
			{
				return answer(HWExceptionEnum.AccessDenied, null);
			}
			if (!admin && !allowedToUsers(request.route))
			{
				return answer(HWExceptionEnum.FunctionNotAllowed, null);
			}
			return answerAdmin(request);
		}
		catch (IOException | RuntimeException e)
		{
			// a body or number the unit can't read
			return answer(HWExceptionEnum.Unkown, null);
		}
	}

	/**
	 * Who sends the request, by its AppCode: TRUE the admin (the device code), FALSE a user (the
	 * user code), null nobody the unit knows. The app sends AppCode on every PUT, and on the other
	 * requests once its code has 6 characters; so once the unit's code has 6 characters, a request
	 * without it is refused.
	 */
	private Boolean codeHolder(Request request)
	{
		String code = request.params.get("AppCode");
		if (code == null)
		{
			return deviceCode.length() == 6 || request.action.equals("PUT") ? null : Boolean.TRUE;
		}
		if (code.equals(deviceCode))
		{
			return Boolean.TRUE;
		}
		return code.equals(userCode) ? Boolean.FALSE : null;
	}

	/** What a user (logged in with the user code) may do: open relays. */
	private static boolean allowedToUsers(String route)
	{
		return route.equals("GET/device/relay") || route.equals("POST/device/relay/#/open")
				|| route.equals("POST/device/heartbeat");
	}

	private String answerAdmin(Request request) throws IOException
	{
		switch (request.route)
		{
			case "PUT/device":
				return request.body.isEmpty() ? changeCodes(request) : changeSettings(request);
			case "DELETE/device":
				return reset(request);
			case "GET/device/user":
				return answer(HWExceptionEnum.Ok, users);
			case "POST/device/user":
				return createUser(request);
			case "PUT/device/user":
				return updateUser(request);
			case "DELETE/device/user":
				return deleteUser(request);
			case "GET/device/access":
				return accessRights(request);
			case "POST/device/user/#/access":
				return createAccessRight(request);
			case "DELETE/device/access":
				return request.params.containsKey("userId") ? deleteAccessRight(request)
						: answer(HWExceptionEnum.Ok, null); // nothing waits for a scan: done
			case "GET/device/relay":
				return answer(HWExceptionEnum.Ok, relays);
			case "PUT/device/relay":
				return updateRelay(request);
			case "POST/device/relay/#/open":
				return answer(relay(request.pathId()) != null ? HWExceptionEnum.Ok : HWExceptionEnum.NotFound, null);
			case "POST/device/heartbeat":
				return answer(HWExceptionEnum.Ok, null);
			case "POST/device/firmware":
				return firmwareChunk(request);
			default:
				return answer(HWExceptionEnum.NotFound, null);
		}
	}

	/**
	 * GET/device: the login by serial number. With appCode (the coupling) or AppCode the code
	 * must be the device code (admin) or the user code (user mode).
	 */
	private String login(Request request) throws IOException
	{
		if (!serial.equals(request.params.get("serialNumber")))
		{
			return answer(HWExceptionEnum.NotFound, null);
		}
		String code = request.params.containsKey("appCode") ? request.params.get("appCode")
				: request.params.get("AppCode");
		boolean userMode = false;
		if (code != null && !code.equals(deviceCode))
		{
			if (!code.equals(userCode))
			{
				return answer(HWExceptionEnum.AccessDenied, null);
			}
			userMode = true;
		}
		Map<String, Object> state = new LinkedHashMap<String, Object>();
		state.put("serialNumber", serial);
		state.put("swVersion", scannerVersion);
		state.put("deviceSerialNumber", unitSerial);
		state.put("deviceSwVersion", unitVersion);
		state.put("numberOfRelays", relays.size());
		state.put("hasAdminFinger", hasAccessRight(ADMIN_RELAY));
		state.put("brightness", brightness);
		state.put("configuredHW", configuredHW(userMode));
		state.put("company", company);
		state.put("BluetoothOn", bluetoothOn);
		return answer(HWExceptionEnum.Ok, state);
	}

	/** The features, with the flags of the state: user mode, user code set, finger recorded, Bluetooth not always on. */
	private String configuredHW(boolean userMode)
	{
		boolean fingerRecorded = false;
		for (Access access : accessRights)
		{
			fingerRecorded |= access.fingerId != RFID;
		}
		return configuredHW.substring(0, 6) + (userMode ? ON : OFF) + (userCode != null ? ON : OFF)
				+ (fingerRecorded ? ON : OFF) + (bluetoothOn == 0 ? ON : OFF) + configuredHW.substring(10);
	}

	/** PUT/device without a body: new device code (appCode), control-unit code (hwCode), user code ("0" clears it). */
	private String changeCodes(Request request)
	{
		if (nextCodeChange != null)
		{
			HWExceptionEnum refusal = nextCodeChange;
			nextCodeChange = null;
			return answer(refusal, null);
		}
		String newCode = request.params.get("appCode");
		String newUserCode = request.params.get("UserCode");
		// hwCode, the control unit's own code, is taken; nothing reads it back over the link
		if (newUserCode != null && newUserCode.equals(newCode != null ? newCode : deviceCode))
		{
			return answer(HWExceptionEnum.CodeIdentical, null);
		}
		if (newCode != null)
		{
			deviceCode = newCode;
		}
		if (newUserCode != null)
		{
			userCode = newUserCode.equals("0") ? null : newUserCode;
		}
		return answer(HWExceptionEnum.Ok, null);
	}

	/** PUT/device with the device's settings: brightness and Bluetooth visibility. */
	private String changeSettings(Request request) throws IOException
	{
		if (nextSettingsChange != null)
		{
			HWExceptionEnum refusal = nextSettingsChange;
			nextSettingsChange = null;
			return answer(refusal, null);
		}
		JsonNode settings = json.readTree(request.body);
		if (settings.has("brightness"))
		{
			int level = settings.get("brightness").asInt(-1);
			if (level < 0 || level > 2)
			{
				return answer(HWExceptionEnum.Unkown, null);
			}
			brightness = level;
		}
		if (settings.has("BluetoothOn"))
		{
			bluetoothOn = settings.get("BluetoothOn").asInt() != 0 ? 1 : 0;
		}
		return answer(HWExceptionEnum.Ok, null);
	}

	/** DELETE/device: back to the factory: no users, no access rights, the first code, no user code. */
	private String reset(Request request)
	{
		if (!serial.equals(request.params.get("serialNumber")))
		{
			return answer(HWExceptionEnum.NotFound, null);
		}
		users.clear();
		accessRights.clear();
		deviceCode = factoryCode;
		userCode = null;
		brightness = 2;
		bluetoothOn = 1;
		return answer(HWExceptionEnum.Ok, null);
	}

	private String createUser(Request request)
	{
		if (users.size() >= MAX_USERS)
		{
			return answer(HWExceptionEnum.MaxReached, null);
		}
		String name = request.params.get("userName");
		User user = new User(freeUserId(), name != null ? name : "");
		users.add(user);
		return answer(HWExceptionEnum.Ok, user);
	}

	private String updateUser(Request request) throws IOException
	{
		JsonNode changed = json.readTree(request.body);
		User user = user(changed.path("id").asInt(-1));
		if (user == null)
		{
			return answer(HWExceptionEnum.NotFound, null);
		}
		if (changed.has("name"))
		{
			user.name = changed.get("name").asText();
		}
		if (changed.has("state") && changed.get("state").isNumber())
		{
			user.state = changed.get("state").asInt() != 0 ? 1 : 0;
		}
		return answer(HWExceptionEnum.Ok, null);
	}

	private String deleteUser(Request request)
	{
		User user = user(request.number("userId"));
		if (user == null)
		{
			return answer(HWExceptionEnum.NotFound, null);
		}
		users.remove(user);
		for (Iterator<Access> it = accessRights.iterator(); it.hasNext();)
		{
			if (it.next().userId == user.id)
			{
				it.remove();
			}
		}
		return answer(HWExceptionEnum.Ok, null);
	}

	/** GET/device/access?userId=U or ?relayId=R. */
	private String accessRights(Request request)
	{
		int userId = request.number("userId");
		int relayId = request.number("relayId");
		List<Access> found = new ArrayList<Access>();
		for (Access access : accessRights)
		{
			if ((userId < 0 || access.userId == userId) && (relayId < 0 || access.relayId == relayId))
			{
				found.add(access);
			}
		}
		return answer(HWExceptionEnum.Ok, found);
	}

	/** POST/device/user/U/access {"relayId":R,"fingerId":F}: the unit scans the finger. */
	private String createAccessRight(Request request) throws IOException
	{
		JsonNode right = json.readTree(request.body);
		int userId = request.pathId();
		int relayId = right.path("relayId").asInt(-1);
		int fingerId = right.path("fingerId").asInt(-1);
		if (user(userId) == null || (relayId != ADMIN_RELAY && relay(relayId) == null) || fingerId < 0 || fingerId > RFID)
		{
			return answer(HWExceptionEnum.NotFound, null);
		}
		if (accessRights.size() >= MAX_ACCESS_RIGHTS)
		{
			return answer(HWExceptionEnum.MaxReached, null);
		}
		if (nextScan != null)
		{
			HWExceptionEnum outcome = nextScan;
			nextScan = null;
			return answer(outcome, null);
		}
		if (accessRight(userId, relayId, fingerId) == null)
		{
			accessRights.add(new Access(userId, relayId, fingerId));
		}
		return answer(HWExceptionEnum.Ok, null);
	}

	/** DELETE/device/access?userId=U&fingerId=F&relayId=R; the last one of all is reported as such. */
	private String deleteAccessRight(Request request)
	{
		Access access = accessRight(request.number("userId"), request.number("relayId"), request.number("fingerId"));
		if (access == null)
		{
			return answer(HWExceptionEnum.NotFound, null);
		}
		accessRights.remove(access);
		return answer(accessRights.isEmpty() ? HWExceptionEnum.LastAccessDeleted : HWExceptionEnum.Ok, null);
	}

	/** PUT/device/relay {"id":..,"switchedOffAfterBoot":..,"switchTime":..}, if the hardware lets relays change. */
	private String updateRelay(Request request) throws IOException
	{
		if (configuredHW.charAt(1) != '1')
		{
			return answer(HWExceptionEnum.FunctionNotAllowed, null);
		}
		JsonNode changed = json.readTree(request.body);
		Relay relay = relay(changed.path("id").asInt(-1));
		if (relay == null)
		{
			return answer(HWExceptionEnum.NotFound, null);
		}
		if (changed.has("switchTime"))
		{
			relay.switchTime = changed.get("switchTime").asInt();
		}
		if (changed.has("switchedOffAfterBoot"))
		{
			relay.switchedOffAfterBoot = changed.get("switchedOffAfterBoot").asBoolean();
		}
		return answer(HWExceptionEnum.Ok, null);
	}

	/**
	 * POST/device/firmware?id=1 (Id=2, 3, ... after it)&Typ=T&Len=L with L bytes: one chunk, in
	 * order. A chunk shorter than 1024 bytes completes the image of that type.
	 */
	private String firmwareChunk(Request request)
	{
		int number = request.params.containsKey("id") ? request.number("id") : request.number("Id");
		int type = request.number("Typ");
		if (nextChunk != null)
		{
			HWExceptionEnum refusal = nextChunk;
			nextChunk = null;
			incoming = null;
			return answer(refusal, null);
		}
		if (number == 1)
		{
			incoming = new ByteArrayOutputStream();
			incomingType = type;
			incomingChunks = 0;
		}
		if (request.data == null || (type != 1 && type != 2) || incoming == null || type != incomingType
				|| number != incomingChunks + 1)
		{
			incoming = null;
			return answer(HWExceptionEnum.Unkown, null);
		}
		incoming.write(request.data, 0, request.data.length);
		incomingChunks = number;
		if (request.data.length < CHUNK)
		{
			firmware.put(type, incoming.toByteArray());
			incoming = null;
		}
		return answer(HWExceptionEnum.Ok, null);
	}

	// ---- the unit's records ----------------------------------------------------------------------

	private int freeUserId()
	{
		int id = 1;
		while (user(id) != null)
		{
			id++;
		}
		return id;
	}

	private User user(int id)
	{
		for (User user : users)
		{
			if (user.id == id)
			{
				return user;
			}
		}
		return null;
	}

	private Relay relay(int id)
	{
		for (Relay relay : relays)
		{
			if (relay.id == id)
			{
				return relay;
			}
		}
		return null;
	}

	private Access accessRight(int userId, int relayId, int fingerId)
	{
		for (Access access : accessRights)
		{
			if (access.userId == userId && access.relayId == relayId && access.fingerId == fingerId)
			{
				return access;
			}
		}
		return null;
	}

	private boolean hasAccessRight(int relayId)
	{
		for (Access access : accessRights)
		{
			if (access.relayId == relayId)
			{
				return true;
			}
		}
		return false;
	}

	/** "<status><json>" + EOT; no JSON when body is null. */
	private String answer(HWExceptionEnum status, Object body)
	{
		try
		{
			return status.getStatusCode() + (body != null ? json.writeValueAsString(body) : "") + (char) EOT;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
