/*
 * Does the browser's part for one call of an applet's public method, as a page's script makes it:
 *
 * java -cp target/classes:target/stubs examples/AppletHost.java CLASS [Field=value ...] METHOD [ARG ...]
 *
 * It creates the applet CLASS, calls init() and start(), sets the named public fields, calls the
 * public METHOD whose parameter count matches, each ARG converted to its parameter's type, prints
 * what it returns and then GetErrorCode(), and calls stop() and destroy(). Run it under xvfb-run -a.
 */
import java.applet.Applet;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The applet API is deprecated for removal; this only silences that warning.
 */
@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getConstructor().newInstance();
		applet.init();
		applet.start();
		int i = 1;
		// Arguments holding "=" set fields; the first one without it is the method name, so any
		// "=" argument after that is passed as a method argument.
		for (; args[i].contains("="); i++) {
			Field field = applet.getClass().getField(args[i].substring(0, args[i].indexOf('=')));
			field.set(applet, convert(field.getType(), args[i].substring(args[i].indexOf('=') + 1)));
		}
		String[] values = Arrays.copyOfRange(args, i + 1, args.length);
		// Every public overload with that name and parameter count is called, and each prints its
		// own result and error code.
		for (Method method : applet.getClass().getMethods()) {
			if (method.getName().equals(args[i]) && method.getParameterCount() == values.length) {
				Object[] arguments = new Object[values.length];
				for (int j = 0; j < values.length; j++) {
					arguments[j] = convert(method.getParameterTypes()[j], values[j]);
				}
				System.out.println(method.invoke(applet, arguments));
				System.out.println(applet.getClass().getMethod("GetErrorCode").invoke(applet));
			}
		}
		applet.stop();
		applet.destroy();
		// Exits explicitly, since AWT threads the applet may have started would otherwise keep the
		// JVM running.
		System.exit(0);
	}

	/**
	 * Integer.decode and Long.decode accept "0x1f", "#1f" and octal "010". Any text but "true" in
	 * any case gives false. Every other parameter type gets the text unchanged.
	 */
	private static Object convert(Class<?> type, String value) {
		if (type == int.class) {
			return Integer.decode(value);
		} else if (type == long.class) {
			return Long.decode(value);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(value);
		}
		return value;
	}
}
