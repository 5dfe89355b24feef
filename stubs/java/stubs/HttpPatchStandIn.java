package stubs;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;

/**
 * Stand-in for the HTTP stack of an Android device, which sends PATCH (AbsApi marks titles finished
 * with it): the JDK's HttpURLConnection, which Robolectric hands the app, refuses PATCH, so its list
 * of methods takes PATCH in place of TRACE, which the app never sends. Needs
 * --add-opens java.base/java.net=ALL-UNNAMED. Host set-up for the tests and the start, not part of the app.
 */
public final class HttpPatchStandIn {
    private HttpPatchStandIn() { }

    public static synchronized void install() throws ReflectiveOperationException {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) if (methods[i].equals("TRACE")) methods[i] = "PATCH";
    }
}
