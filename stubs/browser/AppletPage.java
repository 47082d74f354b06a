/*
 * Stand-in for the browser page that hosts an applet: it creates the applet named on the command
 * line, puts it in a window, then calls init() and start() as the browser's Java plug-in did.
 * Usage: AppletPage applet.JSGDApplet2 | applet.JSGDApplet3 | applet.JSGDApplet4
 */
package browser;

public class AppletPage {

	public static void main(String[] args) throws Exception {
		java.applet.Applet applet = (java.applet.Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		javax.swing.JFrame frame = new javax.swing.JFrame(args[0]);
		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(550, 350);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
