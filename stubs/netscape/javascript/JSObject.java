/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject: the window of the page
 * that holds the applet. No browser runs applets any more, so each call that the page would
 * receive is printed on standard output, one line per call, as name(arguments).
 */
package netscape.javascript;

public class JSObject {

	public static JSObject getWindow(java.applet.Applet applet) {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) {
		StringBuilder line = new StringBuilder(methodName).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			line.append(i == 0 ? "" : ", ").append(args[i]);
		}
		System.out.println(line.append(')'));
		return null;
	}
}
