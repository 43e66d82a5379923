/*
 * Stand-in for the browser that hosts an applet; no applet host is served here. It does the host's
 * part and no more: reads the page's <applet> tag and <param> tags, shows the applet in a window of
 * the tag's size, then calls init() and start(); closing the window calls stop() and destroy().
 * There is no browser, so showStatus and showDocument print one line each to standard output.
 *
 * Usage: java -cp target/classes AppletViewer src/main/webapp/GoodPair.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {

    // name="value", name='value' or name=value inside a tag
    static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

    URL page;
    Map<String, String> params = new HashMap<>(); // the applet's params, names in lower case
    Applet applet;
    Frame frame;

    public static void main(String[] args) throws Exception {
        final AppletViewer viewer = open(new File(args[0]));
        viewer.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewer.close();
                System.exit(0);
            }
        });
    }

    /** Reads the page, shows the applet it names in a window, then calls init() and start(). */
    static AppletViewer open(File file) throws Exception {
        AppletViewer viewer = new AppletViewer();
        viewer.page = file.toURI().toURL();
        Map<String, String> tag = null;
        Matcher m = TAG.matcher(Files.readString(file.toPath()));
        while (m.find()) {
            Map<String, String> attrs = attributes(m.group(2));
            if (m.group(1).equalsIgnoreCase("applet")) {
                tag = attrs;
            } else if (tag != null && attrs.containsKey("name")) {
                viewer.params.put(attrs.get("name").toLowerCase(), attrs.get("value"));
            }
        }
        String code = tag.get("code").replaceFirst("\\.class$", "");
        int width = Integer.parseInt(tag.get("width"));
        int height = Integer.parseInt(tag.get("height"));

        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        viewer.applet = applet;
        applet.setStub(viewer);
        Frame frame = new Frame(code);
        viewer.frame = frame;
        frame.setLayout(null);
        frame.add(applet);
        frame.addNotify();
        Insets in = frame.getInsets();
        frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
        applet.setBounds(in.left, in.top, width, height);
        applet.setVisible(false); // no paint before init() has sized the applet
        frame.setVisible(true);
        applet.init();
        applet.setVisible(true);
        applet.start();
        return viewer;
    }

    static Map<String, String> attributes(String text) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attrs.put(m.group(1).toLowerCase(), value);
        }
        return attrs;
    }

    /** What closing the window does, short of exiting. */
    void close() {
        applet.setVisible(false);
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    // AppletStub

    public boolean isActive() {
        // This is always true here. A real host reports false before start() and after stop().
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        // This is the page's own URL, where a real host gives the directory holding the applet's
        // classes.
        return page;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // This stub gives null for every name. A real host returns the named applet on the page.
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    /**
     * The stream is dropped here, where a real context keeps it under its key.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
