// Stand-in for the NEOS camera board, a device we don't have: on this machine only, it serves
// MJPEG video over HTTP, announces its feed by multicast CoT and answers the plug-in's SSH
// commands on 127.0.0.1:22 (ganymed's client always uses port 22; binding it needs root).
// Start it with build/board [videoPort], inside build/netns together with the plug-in.
package neos.board;

import ch.ethz.ssh2.AuthenticationResult;
import ch.ethz.ssh2.ServerAuthenticationCallback;
import ch.ethz.ssh2.ServerConnection;
import ch.ethz.ssh2.ServerSession;
import ch.ethz.ssh2.SimpleServerSessionCallback;
import ch.ethz.ssh2.signature.RSAPrivateKey;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class NeosBoard {

    public static final String USER = "root";
    public static final String PASSWORD = "<password>";
    /** The radio whose position checkRadio knows. */
    public static final String KNOWN_RADIO = "127.0.0.2";
    public static final String RADIO_POSITION =
            "{\"source\":\"gps\",\"mgrs\":\"18SUJ2347806483\",\"latitude\":\"38.8895\","
                    + "\"longitude\":\"-77.0353\"}";
    public static final String UID = "NEOS1-neos-spi";

    private static final String UPDATE = "/etc/checkpoint/checkpoint/updateConfigs.sh ";
    private static final String GET = "/etc/checkpoint/checkpoint/getConfigs.sh ";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final int videoPort;
    private final String group;
    private final int cotPort;
    private final RSAPrivateKey hostKey = RSAPrivateKey.generateKey(1024);
    private final Map<String, String[]> configs = new HashMap<>();
    private final List<String> ipAddresses = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private Duration clockOffset = Duration.ZERO;
    private int reboots;
    private boolean readOnly;
    private volatile boolean running;
    private ServerSocket sshServer;
    private ServerSocket videoServer;
    private MulticastSocket announcer;

    public NeosBoard(int videoPort) {
        this(videoPort, "239.2.3.1", 6969);
    }

    public NeosBoard(int videoPort, String group, int cotPort) {
        this.videoPort = videoPort;
        this.group = group;
        this.cotPort = cotPort;
        factoryDefaults();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        NeosBoard board = new NeosBoard(args.length > 0 ? Integer.parseInt(args[0]) : 8011);
        board.start();
        System.out.println("NEOS board: video http://127.0.0.1:" + board.videoPort
                + "/, ssh 127.0.0.1:22, CoT to " + board.group + ":" + board.cotPort);
        // its threads are daemons: run until the process is stopped
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        running = true;
        sshServer = listen(22);
        videoServer = listen(videoPort);
        announcer = new MulticastSocket();
        announcer.setNetworkInterface(NetworkInterface.getByInetAddress(LOOPBACK));
        announcer.setTimeToLive(1);
        // an SSH connection runs on after its handshake; a video client ends with its handler
        accept(sshServer, this::serveSsh, false);
        accept(videoServer, this::serveVideo, true);
        daemon(this::announce);
    }

    public synchronized void stop() {
        running = false;
        closeQuietly(sshServer);
        closeQuietly(videoServer);
        if (announcer != null) {
            announcer.close();
        }
        drop(new ArrayList<>(clients));
    }

    public synchronized String[] values(String option) {
        return configs.get(option).clone();
    }

    public synchronized List<String> ipAddresses() {
        return new ArrayList<>(ipAddresses);
    }

    /** The board's clock, as setDateTime last set it. */
    public synchronized LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset);
    }

    public synchronized int reboots() {
        return reboots;
    }

    /** A board whose storage can't be written: updateConfigs.sh then fails. */
    public synchronized void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private synchronized void factoryDefaults() {
        configs.put("overwatchConfigs", new String[] {"NEOS1", "NEOS1", "true", "true",
                String.valueOf(videoPort)});
        configs.put("camConfigs", new String[] {"15", "70", "off", "50", "32", "redbox", "480",
                "360"});
        configs.put("saNetwork", new String[] {"5", "10", "30", "239.2.3.1", "6969", "1777",
                "224.3.4.6", "23435", "8089"});
        configs.put("network", new String[] {"127.0.0.1", "255.255.255.0", "true", "true",
                "false", "127.0.0.254", "127.0.0.0", "127.0.0.255", "127.0.0.50", "127.0.0.75",
                "false"});
        configs.put("camSA", new String[] {"38.8895", "-77.0353", "null", "null", "null", "null",
                "null", "user", "none", "5", "0"});
        ipAddresses.clear();
        clockOffset = Duration.ZERO;
    }

    // ---- SSH

    private void serveSsh(final Socket socket) throws IOException {
        ServerConnection connection = new ServerConnection(socket);
        connection.setRsaHostKey(hostKey);
        connection.setAuthenticationCallback(new ServerAuthenticationCallback() {
            public String initAuthentication(ServerConnection sc) {
                return "";
            }

            public String[] getRemainingAuthMethods(ServerConnection sc) {
                return new String[] {METHOD_PASSWORD};
            }

            public AuthenticationResult authenticateWithNone(ServerConnection sc, String user) {
                return AuthenticationResult.FAILURE;
            }

            public AuthenticationResult authenticateWithPassword(ServerConnection sc, String user,
                    String password) {
                return USER.equals(user) && PASSWORD.equals(password)
                        ? AuthenticationResult.SUCCESS : AuthenticationResult.FAILURE;
            }

            public AuthenticationResult authenticateWithPublicKey(ServerConnection sc,
                    String user, String algorithm, byte[] key, byte[] signature) {
                return AuthenticationResult.FAILURE;
            }
        });
        connection.setServerConnectionCallback(session -> new SimpleServerSessionCallback() {
            @Override
            public Runnable requestExec(final ServerSession ss, String command) {
                // The effect comes before the reply: some callers close right after the request.
                final String out = execute(command);
                // a restart drops the connections open now, not the ones that come after it
                final List<Socket> open = new ArrayList<>(clients);
                return () -> {
                    try {
                        OutputStream stdout = ss.getStdin();
                        stdout.write(out.getBytes(StandardCharsets.UTF_8));
                        stdout.flush();
                    } catch (IOException e) {
                        // the client went away
                    }
                    ss.close();
                    if (command.equals("sudo reboot -p")) {
                        drop(open);
                    }
                };
            }
        });
        connection.connect();
    }

    /** Runs one command and returns its standard output. */
    public synchronized String execute(String command) {
        if (command.equals("echo connected")) {
            return "connected\n";
        }
        if (command.equals("/etc/checkpoint/update.sh")) {
            factoryDefaults();
            return "factory defaults restored\n";
        }
        // Here "sudo reboot -p" only adds one to reboots and replies with nothing; once the reply
        // is sent, only the connections open at the request are dropped. The process, its
        // listeners and every stored setting keep going, whereas a real reboot stops the whole
        // machine.
        if (command.equals("sudo reboot -p")) {
            reboots++;
            return "";
        }
        // Only this exact grep line is understood, and its answer is made from the first
        // camConfigs value instead of being read from a file. Any other grep pattern or file gets
        // the empty unknown-command reply, where real grep would search the file.
        if (command.equals("sudo grep \"framerate\" /etc/motion/camera1.conf")) {
            return "framerate " + configs.get("camConfigs")[0] + "\n";
        }
        if (command.startsWith(UPDATE)) {
            return update(words(command.substring(UPDATE.length())));
        }
        if (command.startsWith(GET)) {
            return get(words(command.substring(GET.length())));
        }
        // The SSH server API has no exit status or stderr; an unknown command prints nothing.
        System.err.println("NEOS board: unknown command: " + command);
        return "";
    }

    private String update(List<String> words) {
        if (readOnly) {
            return "Read-only file system\n";
        }
        String option = words.get(0);
        List<String> values = words.subList(1, words.size());
        if (option.equals("setDateTime")) {
            LocalDateTime set = LocalDateTime.parse(values.get(0) + " " + values.get(1),
                    DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
            clockOffset = Duration.between(LocalDateTime.now(), set);
        } else if (option.equals("ipAddresses")) {
            ipAddresses.clear();
            ipAddresses.addAll(values.subList(1, values.size()));
        } else if (option.equals("camSA")) {
            String[] stored = configs.get("camSA");
            for (int i = 0; i < values.size() && i < stored.length; i++) {
                stored[i] = values.get(i);
            }
        } else if (configs.containsKey(option)) {
            if (values.get(0).equals("both")) {
                values = values.subList(1, values.size());
            }
            configs.put(option, values.toArray(new String[0]));
        } else {
            return "unknown option " + option + "\n";
        }
        return "done\n";
    }

    private String get(List<String> words) {
        String option = words.get(0);
        if (option.equals("ipAddresses")) {
            StringBuilder out = new StringBuilder();
            for (String address : ipAddresses) {
                out.append(address).append('\n');
            }
            return out.toString();
        }
        if (option.equals("checkRadio")) {
            return (words.get(1).equals(KNOWN_RADIO) ? RADIO_POSITION : "connection_failure")
                    + "\n";
        }
        String[] values = configs.get(option);
        return values == null ? "" : String.join(" ", values) + "\n";
    }

    /** Splits a command line into words as a shell does with single quotes. */
    private static List<String> words(String line) {
        // Unlike a POSIX shell, only a space separates words: a tab stays inside a word, and
        // double quotes are kept as ordinary characters. Single quotes and backslashes act as in a
        // shell, so a 'b c' d gives the three words a, b c and d.
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        boolean escaped = false;
        for (char c : line.toCharArray()) {
            if (quoted) {
                if (c == '\'') {
                    quoted = false;
                } else {
                    word.append(c);
                }
            } else if (escaped) {
                word.append(c);
                escaped = false;
            } else if (c == ' ') {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                if (c == '\'') {
                    quoted = true;
                } else if (c == '\\') {
                    escaped = true;
                } else {
                    word.append(c);
                }
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    // ---- Video

    private void serveVideo(Socket socket) throws IOException {
        BufferedReader request = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String line;
        do {
            line = request.readLine();
        } while (line != null && !line.isEmpty());
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\n"
                + "Content-Type: multipart/x-mixed-replace; boundary=frame\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        for (int frame = 0; running && !socket.isClosed(); frame++) {
            byte[] jpeg = frame(frame);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            sleep(50);
        }
    }

    /** A test picture: colour bars and the running frame count. */
    private static byte[] frame(int number) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA,
                Color.RED, Color.BLUE, Color.BLACK};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * 40, 0, 40, 200);
        }
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 200, 320, 40);
        g.setColor(Color.WHITE);
        g.drawString("NEOS 1  frame " + number, 10, 225);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    // ---- CoT announcement

    private void announce() {
        DateTimeFormatter cot = DateTimeFormatter.ISO_INSTANT;
        while (running) {
            Instant now = Instant.now();
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<event version=\"2.0\" uid=\"" + UID + "\" type=\"b-m-p-s-p-i\" how=\"m-g\""
                    + " time=\"" + cot.format(now) + "\" start=\"" + cot.format(now) + "\""
                    + " stale=\"" + cot.format(now.plusSeconds(300)) + "\">"
                    + "<point lat=\"38.8895\" lon=\"-77.0353\" hae=\"0\" ce=\"9999999\""
                    + " le=\"9999999\"/><detail><contact callsign=\"NEOS 1\"/>"
                    + "<sensor azimuth=\"90\" fov=\"45\" range=\"100\"/>"
                    + "<__video uid=\"" + UID + "\"><ConnectionEntry protocol=\"raw\""
                    + " alias=\"NEOS 1\" address=\"127.0.0.1\" port=\"" + videoPort + "\""
                    + " uid=\"" + UID + "\" path=\"\" networkTimeout=\"5000\"/></__video>"
                    + "</detail></event>";
            byte[] data = xml.getBytes(StandardCharsets.UTF_8);
            try {
                announcer.send(new DatagramPacket(data, data.length,
                        InetAddress.getByName(group), cotPort));
            } catch (IOException e) {
                if (running) {
                    System.err.println("NEOS board: announcement not sent: " + e);
                }
            }
            sleep(2000);
        }
    }

    // ---- Plumbing

    private interface Handler {
        void serve(Socket socket) throws IOException;
    }

    private void accept(final ServerSocket server, final Handler handler,
            final boolean closeAfter) {
        daemon(() -> {
            while (running) {
                try {
                    final Socket socket = server.accept();
                    clients.add(socket);
                    daemon(() -> {
                        try {
                            handler.serve(socket);
                        } catch (IOException e) {
                            // the client went away, or the board restarted
                        } finally {
                            if (closeAfter) {
                                closeQuietly(socket);
                                clients.remove(socket);
                            }
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    // A port closed by stop() is free only once its blocked accept has returned.
    private static ServerSocket listen(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return new ServerSocket(port, 50, LOOPBACK);
            } catch (java.net.BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                sleep(100);
            }
        }
    }

    /** A restart or stop: the given SSH and video connections drop. */
    private void drop(List<Socket> sockets) {
        for (Socket socket : sockets) {
            closeQuietly(socket);
            clients.remove(socket);
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "neos-board");
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
