/* Host stand-in: the start. The module has no main; this does the host's part of loading it and no more. */
package example;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.component.eventvariables.EventVariablesProcessorManager;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.dumptode.EndpointDumpFileToDE;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointSyncManager;
import com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection.EndpointEventCollector;
import com.zennera.datasecurityplus.endpoint.object.eventvariables.AttachmentCountProcessor;
import com.zennera.datasecurityplus.endpoint.response.USBResponseManager;
import com.zennera.datasecurityplus.endpoint.schedule.ScheduleHelper;

public class HostStart {

	private static final String MODULE_PACKAGE = "com.zennera.datasecurityplus.endpoint";
	private static final Map<String, Class<?>> CLASSES = new HashMap<>();

	public static void main(String[] args) throws Exception {
		start();
		List<String> lines = new ArrayList<>(List.of(args));
		if (lines.isEmpty()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
		}
		for (String line : lines) {
			if (!line.isBlank() && !line.startsWith("#")) {
				printLine("> " + line);
				printLine(call(line));
			}
		}
		finish();
		System.exit(0);
	}

	/** Writes the text and its line end in one write, so a log record on the same stream can't land between them. */
	private static void printLine(String text) {
		byte[] bytes = (text + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
		System.out.write(bytes, 0, bytes.length);
		System.out.flush();
	}

	/** Opens the database under server.home and starts the module as the host does. */
	public static void start() throws Exception {
		String home = System.getProperty("server.home", Paths.get("target", "server-home").toAbsolutePath().toString());
		System.setProperty("server.home", home);
		new File(home).mkdirs();
		if (System.getProperty("dsp.db.url") == null) {
			System.setProperty("dsp.db.url", "jdbc:h2:file:" + Paths.get(home, "db", "dsp").toAbsolutePath());
		}
		ScheduleHelper.createGroupOUTable();
		EndpointCacheHandler.Initialize();
		EndpointManager.getInstance().initialize();
		AgentManager.getInstance().registerSyncConfiguration(EndpointConstants.MODULE_ID, EndpointSyncManager.getInstance());
		AgentManager.getInstance().registerAgentCallback("usbUnBlockResponse", USBResponseManager.getInstance()::endpointAgentUSBResponseHandler);
		EventVariablesProcessorManager.registerProcessor("NO_OF_ATTACHMENTS", AttachmentCountProcessor.class);
		EndpointEventCollector.getInstance();
		Thread dumpThread = new Thread(EndpointDumpFileToDE.getInstance(), "EndpointDumpFileToDE");
		dumpThread.setDaemon(true);
		dumpThread.start();
	}

	/** Lets queued work (pushes to agents, events) finish. */
	static void finish() throws InterruptedException {
		EndpointEventCollector.getInstance().awaitIdle();
		EndpointDumpFileToDE.getInstance().awaitIdle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread != Thread.currentThread() && !thread.isDaemon() && thread.isAlive() && thread.getThreadGroup() != null
					&& !"system".equals(thread.getThreadGroup().getName())) {
				thread.join(10000);
			}
		}
	}

	/** One call: {@code Class.method [JSON arguments]}, or {@code sql FILE} to load host rows (directory data). */
	public static String call(String line) {
		try {
			line = line.trim();
			int space = line.indexOf(' ');
			String target = space < 0 ? line : line.substring(0, space);
			String rest = space < 0 ? "" : line.substring(space + 1).trim();
			if (target.equals("sql")) {
				return runSql(Path.of(rest));
			}
			int dot = target.lastIndexOf('.');
			Class<?> type = findClass(target.substring(0, dot));
			String name = target.substring(dot + 1);
			JSONArray arguments = rest.isEmpty() ? new JSONArray() : rest.startsWith("[") ? new JSONArray(rest) : new JSONArray().put(new JSONTokener(rest).nextValue());
			for (Method method : type.getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == arguments.length()) {
					Object[] values = new Object[arguments.length()];
					for (int i = 0; i < values.length; i++) {
						values[i] = convert(arguments.opt(i), method.getGenericParameterTypes()[i]);
					}
					Object instance = Modifier.isStatic(method.getModifiers()) ? null : instanceOf(type);
					return toJson(method.invoke(instance, values));
				}
			}
			return "{\"error\":\"no method " + name + " with " + arguments.length() + " arguments\"}";
		} catch (java.lang.reflect.InvocationTargetException e) {
			return new JSONObject().put("error", String.valueOf(e.getCause())).toString();
		} catch (Exception e) {
			return new JSONObject().put("error", String.valueOf(e)).toString();
		}
	}

	private static String runSql(Path file) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			int count = 0;
			for (String sql : Files.readString(file).split(";\\s*\\n")) {
				if (!sql.replaceAll("--.*", "").isBlank()) {
					statement.execute(sql);
					count++;
				}
			}
			return "{\"statements\":" + count + "}";
		}
	}

	private static Object instanceOf(Class<?> type) throws Exception {
		try {
			return type.getMethod("getInstance").invoke(null);
		} catch (NoSuchMethodException e) {
			var constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		}
	}

	private static Class<?> findClass(String simpleName) throws Exception {
		if (CLASSES.isEmpty()) {
			// the module's own classes folder (test classes may share the package in another folder)
			URL root = EndpointManager.class.getProtectionDomain().getCodeSource().getLocation();
			Path base = Paths.get(root.toURI()).resolve(MODULE_PACKAGE.replace('.', File.separatorChar));
			try (Stream<Path> files = Files.walk(base)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					String path = base.relativize(file).toString();
					if (path.endsWith(".class") && !path.contains("$")) {
						String className = MODULE_PACKAGE + "." + path.substring(0, path.length() - 6).replace(File.separatorChar, '.');
						CLASSES.put(file.getFileName().toString().replace(".class", ""), Class.forName(className));
					}
				}
			}
		}
		Class<?> type = CLASSES.get(simpleName);
		return type != null ? type : Class.forName(simpleName);
	}

	private static Object convert(Object json, Type type) throws Exception {
		Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[((ParameterizedType) type).getActualTypeArguments().length - 1] : Object.class;
		if (raw == com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle.class) {
			// the web layer hands in the bundle of the request's locale; a line gives null for it
			return com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr.getInstance().getBundle();
		}
		if (json == null || json == JSONObject.NULL) {
			return raw.isPrimitive() ? convert(raw == boolean.class ? false : 0, raw) : null;
		}
		if (raw == Object.class || raw.isInstance(json) && !(json instanceof JSONArray) && !(json instanceof JSONObject)) {
			return json;
		}
		if (raw == Long.class || raw == long.class) {
			return Long.valueOf(json.toString());
		}
		if (raw == Integer.class || raw == int.class) {
			return Integer.valueOf(json.toString());
		}
		if (raw == Boolean.class || raw == boolean.class) {
			return Boolean.valueOf(json.toString());
		}
		if (raw == String.class) {
			return json.toString();
		}
		if (raw == JSONObject.class && ((JSONObject) json).opt("HTTP_REQUEST") instanceof String) {
			// the web layer puts the live request into the JSON; a line names its user: "HTTP_REQUEST":"admin"
			((JSONObject) json).put("HTTP_REQUEST", request(((JSONObject) json).getString("HTTP_REQUEST")));
		}
		if (raw == JSONObject.class || raw == JSONArray.class) {
			return json;
		}
		if (raw.isEnum()) {
			return Enum.valueOf(raw.asSubclass(Enum.class), json.toString());
		}
		if (raw == javax.servlet.http.HttpServletRequest.class) {
			// the web layer's request: its user's name, or {"user", "uri", "parameters":{name: value}}
			return json instanceof JSONObject ? request((JSONObject) json) : request(json.toString());
		}
		if (raw == com.manageengine.dsp.framework.objects.agent.AgentObject.class) {
			// the agent layer hands in the agent object; a line gives its agent id
			return AgentManager.getInstance().getAgentObject(Long.valueOf(json.toString()));
		}
		if (raw == EmberTable.class) {
			return new EmberTable((JSONObject) json);
		}
		if (raw == TaskContext.class) {
			return new TaskContext(((JSONObject) json).optLong("scheduleID"));
		}
		if (raw == InputStream.class) {
			return new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (raw.isArray()) {
			JSONArray array = (JSONArray) json;
			Object values = Array.newInstance(raw.getComponentType(), array.length());
			for (int i = 0; i < array.length(); i++) {
				Array.set(values, i, convert(array.get(i), raw.getComponentType()));
			}
			return values;
		}
		if (Collection.class.isAssignableFrom(raw)) {
			Collection<Object> values = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
			for (Object value : (JSONArray) json) {
				values.add(value instanceof JSONObject ? new Hashtable<>(((JSONObject) value).toMap()) : convert(value, element));
			}
			return values;
		}
		if (Map.class.isAssignableFrom(raw)) {
			Map<String, Object> values = raw.isAssignableFrom(HashMap.class) ? new HashMap<>() : new Hashtable<>();
			JSONObject object = (JSONObject) json;
			for (String key : object.keySet()) {
				values.put(key, convert(object.get(key), element));
			}
			return values;
		}
		throw new IllegalArgumentException("cannot convert " + json + " to " + type);
	}

	/** A request as the web layer hands it in: the technician's name and a local address; nothing else. */
	static javax.servlet.http.HttpServletRequest request(String user) {
		return request(new JSONObject().put("user", user));
	}

	/** The same, with the request URI and parameters the line gives. */
	static javax.servlet.http.HttpServletRequest request(JSONObject spec) {
		String user = spec.optString("user", null);
		JSONObject parameters = spec.has("parameters") ? spec.getJSONObject("parameters") : new JSONObject();
		return (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(HostStart.class.getClassLoader(),
				new Class<?>[]{javax.servlet.http.HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
					case "getRemoteUser" -> user;
					case "getRequestURI" -> spec.optString("uri", null);
					// Parameter values come from the JSON and are turned into text.
					// getParameterValues and getParameterMap reach the default branch and give
					// null, whereas a servlet container's request returns the same parameters
					// through them (getParameterMap as a map).
					case "getParameter" -> parameters.has((String) args[0]) ? parameters.get((String) args[0]).toString() : null;
					// This is a fixed loopback address, whereas a container's request gives the
					// address of the client that sent it.
					case "getRemoteAddr" -> "127.0.0.1";
					case "toString" -> "request of " + user;
					// Every other request method gives false, 0 or null here. For example,
					// getSession() gives null, whereas a servlet container creates a session or
					// returns the existing one, and getHeader gives null for every name, as if the
					// client had sent no headers.
					default -> method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0 : null;
				});
	}

	private static String toJson(Object value) {
		Object wrapped = wrap(value);
		return wrapped == null ? String.valueOf(value) : wrapped instanceof JSONObject || wrapped instanceof JSONArray ? wrapped.toString() : JSONObject.valueToString(wrapped);
	}

	/** JSON form of a result; rows, maps and lists inside it are written with their values. */
	private static Object wrap(Object value) {
		if (value instanceof Row) {
			Row row = (Row) value;
			JSONObject object = new JSONObject();
			for (Object column : row.getColumns()) {
				object.put(column.toString(), wrap(row.get(column.toString())));
			}
			return object;
		}
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			((Map<?, ?>) value).forEach((key, item) -> object.put(String.valueOf(key), wrap(item)));
			return object;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			((Collection<?>) value).forEach(item -> array.put(wrap(item)));
			return array;
		}
		Object wrapped = JSONObject.wrap(value);
		// a host object without getters (e.g. LicenseDetails) is shown by its toString
		return wrapped instanceof JSONObject && ((JSONObject) wrapped).isEmpty() && !(value instanceof JSONObject) ? String.valueOf(value) : wrapped;
	}
}
