/*
 * Stand-in for one IP camera or DVR/NVR recorder, served on a loopback address:
 * the CGIs NodeSite builds, the binary DVR stream, the talk socket, the LAN discovery reply (UDP),
 * the 9002 speed-test channel behind the P2P tunnel, the push back end PushServer queries
 * (/push/v2/*.php on the same HTTP port) and the telemetry receiver of com.zenvivio.Log.LogSession
 * (HTTPS). Pictures are drawn per channel and time; the device clock is local wall time counted as
 * UTC, recordings run from midnight six days ago until now on every channel. Each HTTP request it serves
 * is printed on standard output: method, path and the decoded query.
 *
 * Start: java stubs/device/standin/device/Device.java kind=dvr4 port=8080 user=admin pass=admin
 * Options (key=value): kind ipcam|dvr4|dvr8|dvr16, port (0 = a free one), user, pass, name,
 * disc (UDP discovery port, 9013), cmd (speed-test port, 9002), log (telemetry TLS port, 443);
 * 0 turns disc, cmd and log off; ip (a loopback address for HTTP, talk, discovery and cmd, 127.0.0.1);
 * uid (its P2P UID: registered as "<ip> <port> <cmd>" in the file UIDS/<uid>, where the tunnel
 * stand-in stubs/native/orbwebm2m.c looks it up, until stop).
 */
package standin.device;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Device {
    static final byte[] TONE = new byte[2000];  // 440 Hz, µ-law at 8 kHz
    static {
        System.setProperty("java.awt.headless", "true");
        for (int i = 0; i < TONE.length; i++) TONE[i] = ulaw((int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
    }
    static final long DAY = 86400000L;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final File UIDS = new File(System.getProperty("java.io.tmpdir"), "m2m-standin");
    static final int[] EVENT_TYPES = {0x00, 0x03, 0x17, 0x13};

    public final InetAddress ip;
    public final int port, disc;
    public final boolean ipcam;
    final int channels, cameraType;
    final String user, pass, name, mac;
    final long recStart;
    final List<Long> events = new ArrayList<>();
    final String[] chNames;
    public final int[][] ptz;                // per channel: pan, tilt, zoom
    final Map<Integer, int[]> presets = new HashMap<>();
    public final int[] alarm, rec;
    final int[] relay = new int[3];
    final Properties cameras = new Properties();
    final Map<String, Session> sessions = new HashMap<>();
    final List<Closeable> listeners = new ArrayList<>();
    final File video;
    public int push = 1;
    public volatile long talkBytes;
    /** The device hangs up a talk once it has received this many bytes in all. */
    public volatile long talkLimit = Long.MAX_VALUE;

    public static void main(String[] args) throws Exception {
        Device d = start(args);
        System.out.println("stand-in " + (d.ipcam ? "IP camera" : "DVR " + d.channels + " ch") + " on " + d.ip.getHostAddress() + ":" + d.port
                + " user " + d.user + ", MAC " + d.mac + (d.video == null ? ", no SD video (ffmpeg missing)" : ""));
        Thread.currentThread().join();
    }

    public static Device start(String... args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (String a : args)
            if (a.indexOf('=') > 0) o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        return new Device(o);
    }

    Device(Map<String, String> o) throws IOException {
        String kind = o.getOrDefault("kind", "dvr4");
        ipcam = kind.equals("ipcam");
        channels = ipcam ? 1 : Integer.parseInt(kind.substring(3));
        // DVR: low byte outside the camera/server/switch ranges, bits 16-19 give the channel count
        cameraType = ipcam ? 0xAA : (channels == 4 ? 2 : channels == 8 ? 3 : 4) << 16 | 0x70;
        user = o.getOrDefault("user", "admin");
        pass = o.getOrDefault("pass", "admin");
        ip = InetAddress.getByName(o.getOrDefault("ip", "127.0.0.1"));
        ServerSocket http = new ServerSocket(Integer.parseInt(o.getOrDefault("port", "8080")), 50, ip);
        port = http.getLocalPort();
        name = o.getOrDefault("name", (ipcam ? "IPCAM-" : "DVR-") + port);
        mac = String.format("00:1A:2B:3C:%02X:%02X", port >> 8 & 255, port & 255);
        chNames = new String[channels];
        for (int i = 0; i < channels; i++) {
            chNames[i] = "Camera " + (i + 1);
            String cam = String.format("CAM%02d_", i + 1);   // the IP camera behind an NVR channel
            cameras.setProperty(cam + "IPADDR", "10.0.0." + (i + 11));
            cameras.setProperty(cam + "PORT", "80");
            cameras.setProperty(cam + "USER", "admin");
            cameras.setProperty(cam + "PASSWORD", "admin");
        }
        ptz = new int[channels][3];
        alarm = new int[channels];
        rec = new int[channels];
        recStart = now() / DAY * DAY - 6 * DAY;
        for (long t = recStart + 20 * 60000; t < now() - 60000; t += 3600000) events.add(t);
        video = makeVideo();
        accept(http, false);
        disc = Integer.parseInt(o.getOrDefault("disc", "9013"));
        int cmd = Integer.parseInt(o.getOrDefault("cmd", "9002"));
        int log = Integer.parseInt(o.getOrDefault("log", "443"));
        try { if (disc > 0) discovery(new DatagramSocket(disc, ip)); } catch (IOException e) { warn("discovery", e); }
        try { if (cmd > 0) accept(new ServerSocket(cmd, 50, ip), true); } catch (IOException e) { warn("cmd port", e); }
        try { if (log > 0) accept(tls(log), false); } catch (Exception e) { warn("telemetry", e); }
        if (o.containsKey("uid")) {
            File registered = new File(UIDS, o.get("uid"));
            UIDS.mkdirs();
            Files.writeString(registered.toPath(), ip.getHostAddress() + " " + port + " " + cmd + "\n");
            registered.deleteOnExit();
            listeners.add(registered::delete);
        }
    }

    public void stop() {
        for (Closeable c : listeners) try { c.close(); } catch (IOException ignored) { }
    }

    static void warn(String what, Exception e) { System.err.println("stand-in device: no " + what + ": " + e); }

    /** Device clock: local wall time counted as UTC, in ms (Instant: Robolectric fakes System.currentTimeMillis). */
    static long now() { long t = java.time.Instant.now().toEpochMilli(); return t + TimeZone.getDefault().getOffset(t); }

    static String fmt(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    /** yyMMddHHmmss with a 0-based month, device clock. */
    static long parseCgiTime(String s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2000 + Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2, 4)), Integer.parseInt(s.substring(4, 6)),
                Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(8, 10)), Integer.parseInt(s.substring(10, 12)));
        return c.getTimeInMillis();
    }

    boolean recorded(long t) { return t >= recStart && t <= now(); }

    // ---- listeners ----

    void accept(ServerSocket server, boolean cmd) {
        listeners.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> { try (Socket c = s) { if (cmd) pong(c); else handle(c); } catch (Exception ignored) { } });
                } catch (IOException e) { return; }
            }
        });
    }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    ServerSocket tls(int p) throws Exception {
        File ks = File.createTempFile("standin", ".p12");
        ks.delete();
        Process k = new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                "-keypass", "standin", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=log.service.example", "-validity", "3650")
                .redirectErrorStream(true).start();
        k.getInputStream().readAllBytes();
        k.waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory().createServerSocket(p, 50, LOOPBACK);
    }

    /** Answers any datagram with the 256-byte search reply. */
    void discovery(DatagramSocket udp) {
        listeners.add(udp);
        byte[] r = new byte[256];
        System.arraycopy(ip.getAddress(), 0, r, 10, 4);
        String[] m = mac.split(":");
        for (int i = 0; i < 6; i++) r[14 + i] = (byte) Integer.parseInt(m[i], 16);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, r, 32, Math.min(n.length, 17));
        byte[] p = String.valueOf(port).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(p, 0, r, 50, p.length);
        r[70] = (byte) cameraType;
        daemon(() -> {
            byte[] buf = new byte[512];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket q = new DatagramPacket(buf, buf.length);
                    udp.receive(q);
                    udp.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
                } catch (IOException e) { return; }
            }
        });
    }

    /** Speed test on 9002: frames int32 LE 1, int32 LE length, JSON; each PING gets its PONG. */
    static void pong(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] head = new byte[8];
        while (true) {
            in.readFully(head);
            byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
            in.readFully(body);
            Matcher m = Pattern.compile("\"MSG\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(body, StandardCharsets.UTF_8));
            byte[] json = ("{\"CMD_ID\":\"PONG\",\"MSG\":\"" + (m.find() ? m.group(1) : "") + "\"}").getBytes(StandardCharsets.UTF_8);
            out.write(ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(json.length).put(json).array());
            out.flush();
        }
    }

    // ---- HTTP ----

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) { if (b.length() == 0) throw new EOFException(); break; }
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    void handle(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        String[] req = line(in).split(" ");
        Map<String, String> h = new HashMap<>();
        for (String l; !(l = line(in)).isEmpty(); )
            if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
        if (h.containsKey("content-length")) in.readNBytes(Integer.parseInt(h.get("content-length")));
        URI uri = URI.create(req[1]);
        String path = uri.getPath();
        Map<String, String> q = new TreeMap<>();
        if (uri.getRawQuery() != null)
            for (String kv : uri.getRawQuery().split("&"))
                q.put(kv.split("=", 2)[0], kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], "UTF-8") : "");
        System.out.println("stand-in device " + ip.getHostAddress() + ":" + port + ": " + req[0] + " " + path + (q.isEmpty() ? "" : " " + q));
        String auth = h.get("authorization");
        boolean open = path.equals("/info.cgi") || path.equals("/mode.cgi") || path.startsWith("/push/v2/") || path.equals("/connect/app");
        boolean good = auth != null && auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        if (!good && !(open && auth == null)) {
            reply(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"device\"\r\n", "text/plain", "Unauthorized");
        } else if (path.equals("/Chatting.cgi") || path.equals("/SendChatting.cgi")) {
            out.write("HTTP/1.0 200 Ok\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] buf = new byte[4096];
            for (int n; talkBytes < talkLimit && (n = in.read(buf)) > 0; ) talkBytes += n;
            System.out.println("stand-in device: talk ended, " + talkBytes + " bytes received");
        } else if (path.equals("/stream.cgi") && ipcam) {
            ipcamStream(out, q.containsKey("audio"));
        } else if (path.equals("/stream.cgi") && !ipcam) {
            huntStream(out, Integer.parseInt(q.getOrDefault("ch", "0")));
        } else if (path.equals("/mjpeg.cgi")) {
            mjpeg(out, Integer.parseInt(q.getOrDefault("ch", "0")));
        } else {
            Object body;
            synchronized (this) { body = cgi(path, q); }
            if (body == null) reply(out, "404 Not Found", "", "text/plain", "Not Found");
            else if (body instanceof String) reply(out, "200 OK", "", "text/plain", (String) body);
            else reply(out, "200 OK", "", path.equals("/snapshot.cgi") || path.endsWith("jpg") ? "image/jpeg" : "application/octet-stream", (byte[]) body);
        }
        out.flush();
    }

    static void reply(OutputStream out, String status, String extra, String type, Object body) throws IOException {
        byte[] b = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b);
    }

    static String kv(Object... pairs) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) b.append(i == 0 ? "" : "<br>").append(pairs[i]).append('=').append(pairs[i + 1]);
        return b.toString();
    }

    int ch(Map<String, String> q) { return Math.max(0, Math.min(channels - 1, Integer.parseInt(q.getOrDefault("ch", "0")))); }

    /** The CGIs with a one-piece reply: a String (text), byte[] (binary) or null (404). */
    Object cgi(String path, Map<String, String> q) throws IOException {
        int ch = ch(q);
        switch (path) {
            case "/info.cgi":
                return kv("CameraType", cameraType, "VideoNum", channels, "AudioNum", 1, "IO_InputNum", 1, "Backup", "yes",
                        "Resolution1", "640x480,320x240");
            case "/mode.cgi":
                return kv("Brand", "standin", "CameraMode", 0);
            case "/multimedia.cgi":
                return kv("Mode", ipcam ? "mjpeg" : "h264", "Resolution", "1".equals(q.get("stream")) ? "320x240" : "640x480");
            case "/mac.cgi":
                return ipcam ? "LMAC_address=" + mac + "<br>" : "{\"mac\":\"" + mac + "\"}";
            case "/name.cgi":
                if (q.containsKey("title")) { chNames[Integer.parseInt(q.get("ch")) - 1] = q.get("title"); return "OK"; }
                StringBuilder names = new StringBuilder("name=" + name);
                for (int i = 0; i < channels; i++) names.append("<br>ch").append(i + 1).append('=').append(chNames[i]);
                return names.toString();
            case "/support.cgi":
                StringBuilder sup = new StringBuilder();
                for (int i = 0; i < channels; i++) sup.append(i == 0 ? "" : "<br>").append(kv("PTZ" + i, 1, "2Way" + i, 1));
                return sup.toString();
            case "/twoway.cgi":
                return q.containsKey("ch") ? kv("PTZ", 1, "2Way", 1) : "2Way audio support";
            case "/ptz.cgi":
                return kv("PTZModel", 1);
            case "/recordtime.cgi":
                return kv("record_start", recStart / 1000, "record_end", now() / 1000, "record_hdd", 1);
            case "/base64.cgi":
                return Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
            case "/nvrfunction.cgi": case "/audiofirst.cgi": case "/firmware.cgi": case "/wifi.cgi":
                return "OK";
            case "/streamconfig.cgi":
                Session st = sessions.get(q.get("session"));
                if (st == null) return "FAIL";
                st.start = Integer.parseInt(q.get("start"));
                st.num = Integer.parseInt(q.get("num"));
                return "OK";
            case "/playback.cgi":
                Session s = sessions.get(q.get("session"));
                if (s == null) return "FAIL";
                s.ch = ch;
                if (q.containsKey("time")) { s.pos = parseCgiTime(q.get("time")); s.playback = true; s.paused = false; }
                if (q.containsKey("rate")) { s.rate = Integer.parseInt(q.get("rate")); s.paused = false; }
                if (q.containsKey("pause") || q.containsKey("stop")) s.paused = true;
                return "OK";
            case "/push.cgi":
                if (!q.containsKey("mac")) { push = Integer.parseInt(q.get("on")); return "{\"registered\":true}"; }
                return "OK";
            case "/pushpath.cgi":
                return "{<video>:<" + (video == null ? "NONE" : "/sd/event.avi") + ">}";
            case "/snapshot.cgi":
                int c = q.containsKey("input") ? Math.max(0, Math.min(channels, Integer.parseInt(q.get("input"))) - 1) : ch;
                String[] res = q.getOrDefault("res", "").matches("\\d+x\\d+") ? q.get("res").split("x") : new String[]{"640", "480"};
                return jpeg(c, now(), Integer.parseInt(res[0]), Integer.parseInt(res[1]), null);
            case "/ptzctrl.cgi":
                int step = Math.max(1, Integer.parseInt(q.getOrDefault("speed", "1")));
                int[] p = ptz[ch];
                switch (Integer.parseInt(q.get("cmd"))) {
                    case 0: p[1] += step; break;
                    case 1: p[1] -= step; break;
                    case 2: p[0] -= step; break;
                    case 3: p[0] += step; break;
                    case 4: p[2]++; break;
                    case 5: p[2]--; break;
                    default: Arrays.fill(p, 0);
                }
                return "OK";
            case "/preset.cgi":
                int key = ch * 100 + Integer.parseInt(q.get("point"));
                if (q.get("op").equals("set")) presets.put(key, ptz[ch].clone());
                else if (presets.containsKey(key)) ptz[ch] = presets.get(key).clone();
                return "OK";
            case "/liverecord.cgi":
                rec[ch] ^= 1;
                return ipcam ? "status=1" : "record_status=1";
            case "/alarm.cgi":
                if (q.containsKey("out")) { alarm[ch] = Integer.parseInt(q.get("out")); return ipcam ? "status=1" : "output=1"; }
                return (ipcam ? "status=" : "Output1=") + alarm[ch];
            case "/relay.cgi":
                if (!q.containsKey("n")) return "YES";
                int n = Integer.parseInt(q.get("n")) - 1;
                if (q.containsKey("name")) return "Relay " + (n + 1);
                // 1 toggles (the app sends 1 on every tap), 0 switches off
                if (q.containsKey("set")) { relay[n] = q.get("set").equals("1") ? relay[n] ^ 1 : 0; return "OK"; }
                return relay[n] == 1 ? "ON" : "OFF";
            case "/sdlist.cgi":
                StringBuilder l = new StringBuilder();
                String d = q.get("date");
                if (d == null) for (int i = 2; i >= 0; i--) l.append(i == 2 ? "" : "<br>").append(fmt("yyyyMMdd", now() - i * DAY));
                else l.append("/sd/").append(d).append("/090000n.jpg<br>/sd/").append(d).append("/101500a<br>/sd/").append(d)
                        .append("/12oclock").append(video == null ? "" : "<br>/sd/" + d + "/140000V.avi");
                return l.toString();
            case "/sdimages.cgi":
                StringBuilder im = new StringBuilder();
                for (int i = 0; i < 10; i++) im.append(i == 0 ? "" : "<br>").append("/sd/").append(q.get("date")).append('/').append(q.get("file")).append('_').append(i).append(".jpg");
                return im.toString();
            case "/file.cgi":
                String f = q.getOrDefault("path", "");
                if (f.endsWith(".avi")) return video == null ? null : Files.readAllBytes(video.toPath());
                return jpeg(0, now(), 640, 480, f);
            case "/event.cgi":
                boolean n1 = "n1".equals(q.get("format"));
                ByteBuffer ev = ByteBuffer.allocate(28 + (events.size() + 1) * (n1 ? 10 : 6)).order(ByteOrder.LITTLE_ENDIAN);
                ev.position(n1 ? 36 : 32).put((byte) 0x09).put((byte) 0);  // power up before the clock was set: time 0
                for (int i = 0; i < events.size(); i++) {
                    ev.putInt((int) (events.get(i) / 1000));
                    if (n1) ev.putInt(30);
                    ev.put((byte) EVENT_TYPES[i % EVENT_TYPES.length]).put((byte) (i % channels + 1));
                }
                return ev.array();
            case "/recordday.cgi":
                StringBuilder days = new StringBuilder();
                boolean tag = "tag".equals(q.get("format"));
                for (long t = recStart; t <= now(); t += DAY)
                    days.append(tag ? "<Date>" + fmt("yyyyMMdd", t) + "</Date>\n" : (t == recStart ? "recordday=" : ",") + fmt("yyyyMMdd", t));
                return days.toString();
            case "/recordmap.cgi":
                byte[] map = new byte[1500];
                String ymd = q.get("date");
                // as a CGI time: yyMMdd with a 0-based month, midnight
                long day = parseCgiTime(ymd.substring(2, 4) + String.format("%02d", Integer.parseInt(ymd.substring(4, 6)) - 1) + ymd.substring(6, 8) + "000000");
                for (int m = 0; m < 1440; m++)
                    if (recorded(day + m * 60000L)) { map[28 + m] = 1; map[4 + m / 60] = 1; }
                return map;
            case "/nvrcamera.cgi":
                String pre = String.format("CAM%02d_", ch + 1);
                if (q.containsKey("set")) {
                    cameras.setProperty(pre + "IPADDR", q.get("ip"));
                    cameras.setProperty(pre + "PORT", q.get("port"));
                    cameras.setProperty(pre + "USER", q.get("user"));
                    cameras.setProperty(pre + "PASSWORD", q.get("pwd"));
                    return "OK";
                }
                return "state=" + ("1".equals(q.get("enable")) ? 1 : 0) + "<br>";
            case "/cameracfg.cgi":
                StringWriter cfg = new StringWriter();
                Properties all = new Properties();
                all.putAll(cameras);
                all.setProperty("HYBRID_STATUS", "0");
                all.store(cfg, null);
                return cfg.toString();
            case "/push/v2/date_query.php":
                if (!q.get("node").equals(ipcam ? "ipcam" : "dvr")) return "{\"ok\":true,\"data\":[]}";
                StringBuilder dates = new StringBuilder("{\"ok\":true,\"data\":[\"recent\"");
                for (long t = now() / DAY * DAY; t >= recStart; t -= DAY) dates.append(",\"").append(fmt("yyyy-MM-dd", t)).append('"');
                return dates.append("]}").toString();
            case "/push/v2/push_query.php":
                StringBuilder rows = new StringBuilder("{\"ok\":true,\"data\":[");
                int count = 0;
                for (int i = events.size() - 1; i >= 0 && count < 50 && q.get("node").equals(ipcam ? "ipcam" : "dvr"); i--) {
                    long t = events.get(i);
                    if (!q.get("date").equals("recent") && !q.get("date").equals(fmt("yyyyMMdd", t))) continue;
                    rows.append(count++ == 0 ? "" : ",").append("{\"time\":\"").append(fmt("yyyy-MM-dd HH:mm:ss", t)).append("\",\"mac\":\"")
                            .append(mac).append("\",\"ch\":\"").append(ipcam ? -1 : i % channels).append("\",\"push\":\"ev_")
                            .append(fmt("yyyyMMddHHmmss", t)).append("\"}");
                }
                return rows.append("]}").toString();
            case "/push/v2/device_register.php":
                return "{\"ok\":true,\"data\":[]}";
            case "/connect/app":
                return "{}";
            default:
                return null;
        }
    }

    // ---- pictures ----

    /** A JPEG showing the channel, the device time, PTZ / record / alarm state and an optional label. */
    byte[] jpeg(int ch, long t, int w, int h, String label) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(ch / 16f, 0.5f, 0.6f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 5));
        g.drawString("CH" + (ch + 1), w / 20, h / 3);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(10, h / 14)));
        g.drawString(fmt("yyyy-MM-dd HH:mm:ss", t), w / 20, h / 2);
        g.drawString(name + (label == null ? "" : " " + label), w / 20, h * 2 / 3);
        g.drawString("P" + ptz[ch][0] + " T" + ptz[ch][1] + " Z" + ptz[ch][2] + (rec[ch] == 1 ? " REC" : "") + (alarm[ch] == 1 ? " ALARM" : ""), w / 20, h * 5 / 6);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    /** A 5 s MJPEG video with Debian's ffmpeg for the SD card and push video; null without ffmpeg. */
    static File makeVideo() {
        try {
            File f = File.createTempFile("standin", ".avi");
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=5:size=320x240:rate=10",
                    "-c:v", "mjpeg", "-f", "avi", f.getPath()).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0 && f.length() > 0 ? f : null;
        } catch (Exception e) {
            warn("SD video", e);
            return null;
        }
    }

    void mjpeg(OutputStream out, int ch) throws Exception {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nConnection: close\r\n\r\n"
                + "Content-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        while (true) {
            byte[] j;
            synchronized (this) { j = jpeg(Math.min(ch, channels - 1), now(), 320, 240, null); }
            out.write(("Content-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(j);
            out.write("\r\n--frame\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(250);
        }
    }

    // ---- DVR stream: 10-character session id, then ucType-19 frames ----

    static class Session {
        volatile int start, num = 1, ch, rate;
        volatile long pos;
        volatile boolean playback, paused;
    }

    void huntStream(OutputStream out, int ch) throws Exception {
        Session s = new Session();
        s.start = s.ch = ch;
        String id = String.format("S%09d", new Random().nextInt(1000000000));
        synchronized (this) { sessions.put(id, s); }
        try {
            out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(id.getBytes(StandardCharsets.US_ASCII));
            while (true) {
                if (s.playback) {
                    if (!s.paused && recorded(s.pos)) {
                        frame(out, s.ch, s.pos, 3, jpegOf(s.ch, s.pos, "PLAYBACK"), true);
                        frame(out, s.ch, s.pos, 2, TONE, true);
                        s.pos += (s.rate < 0 ? -250L : 250L) << Math.abs(s.rate);
                    }
                } else {
                    long t = now();
                    for (int c = s.start; c < Math.min(channels, s.start + s.num); c++) frame(out, c, t, 3, jpegOf(c, t, null), false);
                    for (int i = 0; s.num == 1 && i < 10; i++) frame(out, s.start, t, 2, Arrays.copyOfRange(TONE, i * 200, i * 200 + 200), false);
                }
                out.flush();
                Thread.sleep(250);
            }
        } finally {
            synchronized (this) { sessions.remove(id); }
        }
    }

    /** IP-camera stream: 18-byte text, a system frame (JPEG video, G.711 audio), JPEG frames; ?audio=1: µ-law frames. */
    void ipcamStream(OutputStream out, boolean audio) throws Exception {
        byte[] sys = new byte[21];
        sys[6] = 2;
        sys[18] = 2;
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        if (!audio) out.write(ipcamFrame(0, sys, "Streaming 1: Open ".getBytes(StandardCharsets.US_ASCII)));
        while (true) {
            for (int i = 0; i < (audio ? 10 : 1); i++)
                out.write(audio ? ipcamFrame(5, Arrays.copyOfRange(TONE, i * 200, i * 200 + 200), new byte[0]) : ipcamFrame(4, jpegOf(0, now(), null), new byte[0]));
            out.flush();
            Thread.sleep(250);
        }
    }

    /** prefix, then header "3297", [5] type, packed length @12-15, then data. */
    static byte[] ipcamFrame(int type, byte[] data, byte[] prefix) {
        ByteBuffer b = ByteBuffer.allocate(prefix.length + 20 + data.length);
        b.put(prefix).put(new byte[]{'3', '2', '9', '7', 20, (byte) type});
        int at = prefix.length, len = data.length;
        b.put(at + 12, (byte) ((len & 0x7F) << 1)).put(at + 13, (byte) (len >> 7)).put(at + 14, (byte) (len >> 15)).put(at + 15, (byte) (len >> 23 & 1));
        b.position(at + 20);
        return b.put(data).array();
    }

    synchronized byte[] jpegOf(int ch, long t, String label) throws IOException { return jpeg(ch, t, 320, 240, label); }

    /** Stream header (20), SubHeaderV2 (15), ImageHeaderV1 (28), payload; type 3 JPEG, 2 G.711 µ-law. */
    static void frame(OutputStream out, int ch, long t, int type, byte[] data, boolean playback) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(63 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int len = 43 + data.length;
        b.put(new byte[]{3, 2, 9, 7, 20, 19});
        b.put(12, (byte) ((len & 0x7F) << 1)).put(13, (byte) (len >> 7)).put(14, (byte) (len >> 15)).put(15, (byte) (len >> 23 & 1));
        b.putShort(21, (short) 240).putShort(23, (short) 320).putInt(27, 28 + data.length).put(32, (byte) (playback ? 0x10 : 0));
        b.putInt(39, (int) (t / 1000)).putInt(43, (int) (t % 1000 * 1000)).putInt(47, data.length);
        b.put(59, (byte) ch).put(60, (byte) (type | (type == 3 ? 4 : 0)));
        b.position(63);
        b.put(data);
        out.write(b.array());
    }

    static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        int v = Math.min(Math.abs(pcm), 32635) + 132, exp = 7;
        for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1) exp--;
        return (byte) ~(sign | exp << 4 | (v >> (exp + 3) & 0x0F));
    }
}
